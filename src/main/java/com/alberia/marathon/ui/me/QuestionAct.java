/*
 * Walks the user through a short yes/no questionnaire on a ViewFlipper and turns the answers into
 * a recommended exercise heart rate. Each button in onClick either advances the flipper or ends
 * the quiz, adjusting recommendHrv and recording the adjustment per page in questionTemp so that
 * onBack can undo it when stepping back. finishQuestion then subtracts the user's age, adds an age
 * bonus, stores the result in shared preferences and hands it to BaseHRAct. questionIndex must
 * stay in step with the flipper's displayed child, which is why page changes go through
 * showNextView or showPreviousView.
 */
package com.alberia.marathon.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ViewFlipper;

import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.TopbarView;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 回答问题获取适合的心率范围
 */
public class QuestionAct extends BaseAct implements View.OnClickListener {


    private ViewFlipper questionViewFlipper;
    /**
     * Starting value before any adjustment; the answers, the age and getAgeScore are all applied
     * to it, so it holds the final result only once finishQuestion has run.
     */
    private int recommendHrv = 180;//适合运动心率
    /**
     * Index of the page the flipper shows, starting at 0; setTitles and onBack both rely on it.
     */
    private int questionIndex = 0;//第几个问题

    //记录选择历史（方便回退）
    private Map<Integer, Integer> questionTemp = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_question);
        initView();

        topbarView.setTitle(getString(R.string.question_txt_1));
    }

    private void initView() {

        topbarView = findViewById(R.id.topbar);
        // The top bar's back arrow and the system back key share onBack, so both step back one
        // question instead of leaving while earlier pages remain.
        topbarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        questionViewFlipper = findViewById(R.id.questionViewFlipper);

        findViewById(R.id.questionButNoL).setOnClickListener(this);
        findViewById(R.id.questionButNoLL).setOnClickListener(this);
        findViewById(R.id.questionButNoLLL).setOnClickListener(this);

        findViewById(R.id.questionButYesL).setOnClickListener(this);
        findViewById(R.id.questionButYesLL).setOnClickListener(this);
        findViewById(R.id.questionButYesLLL).setOnClickListener(this);

        findViewById(R.id.question_sport_0_2).setOnClickListener(this);
        findViewById(R.id.question_sport_3_5).setOnClickListener(this);
        findViewById(R.id.question_sport_6_).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.questionButNoL:
                showNextView();
                setTitles();
                // The answer is recorded after showNextView, so it is keyed by the index of the
                // page just reached, which is the key onBack reads before moving back. A "no"
                // stores 0 so the key exists and onBack has nothing to subtract.
                questionTemp.put(questionIndex, 0);
                break;

            case R.id.questionButNoLL:
                showNextView();
                setTitles();
                questionTemp.put(questionIndex, 0);
                break;

            case R.id.questionButNoLLL:
                finishQuestion();
                break;

            case R.id.questionButYesL:
                showNextView();
                // Example: yes on the first page moves to index 1, lowers 180 to 170 and stores
                // -10 under key 1; pressing back there adds the 10 again.
                recommendHrv -= 10;
                questionTemp.put(questionIndex, -10);
                setTitles();
                break;

            case R.id.questionButYesLL:
                showNextView();
                recommendHrv -= 5;
                questionTemp.put(questionIndex, -5);
                setTitles();
                break;

            case R.id.questionButYesLLL:
                recommendHrv += 5;
                questionTemp.put(questionIndex, 5);
                finishQuestion();
                break;

            //运动频率
            case R.id.question_sport_0_2:
                recommendHrv -= 5;
                questionTemp.put(questionIndex, -5);
                finishQuestion();
                break;

            case R.id.question_sport_3_5:
                finishQuestion();
                break;

            case R.id.question_sport_6_:
                recommendHrv += 5;
                questionTemp.put(questionIndex, 5);
                finishQuestion();
                break;
        }
    }


    //答题完毕
    private void finishQuestion() {

        // Without a logged-in user nothing is saved and the screen stays open, with the answer
        // adjustments already applied to recommendHrv.
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            int age = user.age;
            // Example: answers totalling -15 give 165; at age 30 this becomes 165 - 30 + 5 = 140.
            recommendHrv -= age;
            recommendHrv += getAgeScore(age);

            //保存到SP
            SharedPreferencesUtil.putIntValueFromSP(Constants.SPORT_HEART, recommendHrv);

            //跳转界面
            Intent intent = new Intent(QuestionAct.this, BaseHRAct.class);
            intent.putExtra("recommendHrv", recommendHrv);
            startActivity(intent);
            finish();
        }
    }


    private void setTitles() {

        switch (questionIndex) {
            // Only three titles exist; an index past 2 leaves the current title in place.
            case 0:
                topbarView.setTitle(getString(R.string.question_txt_1));
                break;

            case 1:
                topbarView.setTitle(getString(R.string.question_txt_2));
                break;

            case 2:
                topbarView.setTitle(getString(R.string.question_txt_3));
                break;
        }
    }


    //翻到下一题
    private void showNextView() {
        questionViewFlipper.showNext();
        questionIndex++;
    }


    //返回上一题
    private void showPreviousView() {
        questionViewFlipper.showPrevious();
        questionIndex--;
        setTitles();
    }


    //回退功能
    private void onBack() {

        // On the first page there is nothing to undo, so back closes the screen.
        if (questionIndex == 0) {
            finish();
        } else {
            try {
                // Unboxes the adjustment stored when this page was reached; a missing entry
                // throws, and the catch logs it, leaving the page and recommendHrv unchanged.
                int value = questionTemp.get(questionIndex);
                if (value != 0) {
                    recommendHrv -= value;
                }
                showPreviousView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }


    /**
     * 获取年龄参数
     *
     */
    private int getAgeScore(int age) {

        // Bands: up to 20 adds 10, 21 to 51 adds 5, 52 and above adds nothing.
        if (age <= 20) {
            return 10;
        } else if (age <= 51) {
            return 5;
        } else {
            return 0;
        }
    }

}
