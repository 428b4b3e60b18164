/*
 * Shows an HTML-formatted text under a title, both taken from the starting intent's "text" and
 * "title" extras, and closes at once if either extra is missing.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import net.melronex.carrentalchecklist.R;

public class TextActivity extends BaseActivity
{
	public void onBackClick(View view)
	{
		hideKeyboard();
		finish();
	}

	/**
	 * Sends the system back button through onBackClick so the keyboard is hidden before finishing.
	 */
	@Override
	public void onBackPressed()
	{
		onBackClick(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text);
		initViews();

		Intent intent = getIntent();

		if (!(intent.hasExtra("text") && intent.hasExtra("title")))
		{
			finish();
			return;
		}

		((TextView)findViewById(R.id.text)).setText(Html.fromHtml(intent.getStringExtra("text").replace("\n", "<br />")));
		((TextView)findViewById(R.id.title)).setText(intent.getStringExtra("title"));
	}
}
