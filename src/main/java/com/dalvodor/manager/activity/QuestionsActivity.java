/*
 * Builds a question-and-answer screen from a string array, inflating one question_layout view per
 * pair and stacking them in a LinearLayout. Back returns to MainActivity.
 */
package com.dalvodor.manager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvodor.launcher.R;

public class QuestionsActivity extends Activity {

	private ImageView backImage;
	private String[] questionArray;
	private LinearLayout questionsList;
	
	/**
	 * Starts MainActivity with a left-to-right transition before finishing, so back lands on the
	 * home screen even if another screen was behind this one.
	 */
	@Override
	public void onBackPressed(){
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.questions_activity);
        backImage = (ImageView) findViewById(R.id.selector_back_button);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		questionsList = (LinearLayout) findViewById(R.id.questions_list);
		questionArray = getResources().getStringArray(R.array.question_arrays);
		
		// entries alternate question, answer
		int counts = questionArray.length / 2;
		// Integer division drops an unpaired last entry; 7 entries give 3 items.
		for (int i = 0; i < counts; i++){
			View view = getLayoutInflater().inflate(R.layout.question_layout, null);
			TextView question = (TextView) view.findViewById(R.id.question);
			// The question is prefixed with its 1-based number and no separator, so the first item
			// shows "1" followed by entry 0.
			question.setText(String.valueOf(i + 1) + questionArray[i * 2]);
			TextView answer = (TextView) view.findViewById(R.id.answer);
			answer.setText(questionArray[i * 2 + 1]);
			questionsList.addView(view);
		}
	}

}
