package com.alberia.pmmllibrary;

public final class R {
	private R() {
	}
}
