#!/usr/bin/env bash
# Regenerates src/main/assets/model.pmml.ser from src/main/assets-src/model.pmml with pmml-model
# 1.4.15 (the project's own dependency, so run it after one `mvn compile` has fetched them) and
# prints the model's output for a few inputs. Run from anywhere: bash src/main/assets-src/make-model.sh
set -eu
base=$(cd "$(dirname "$0")/../../.." && pwd)
cd "$base"
cp=$(mktemp)
trap 'rm -f "$cp"' EXIT
mvn -q -B -o dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$cp" >/dev/null
mkdir -p src/main/assets
java -cp "$(cat "$cp")" src/main/assets-src/PmmlToSer.java src/main/assets-src/model.pmml src/main/assets/model.pmml.ser
