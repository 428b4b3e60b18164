/*
 * Shows a checklist's terms text, an optional translation and a list of the items that carry a
 * price, then moves on to either a PIN screen or the signatures screen. onCreate renders the terms
 * as HTML and builds one inflated row per priced item, walking categories, groups and items in
 * order. onNextClick picks the next activity from the checklist's requestPinToClose flag.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.checklist.model.Category;
import app.checklist.model.Group;
import app.checklist.model.Item;

import net.melronex.carrentalchecklist.R;

public class TermsActivity extends BaseActivity
{
	public void onBackClick(View view)
	{
		hideKeyboard();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms);
		initViews();

		// Without a loaded checklist the screen keeps its empty layout and nothing below is filled
		// in.
		if (checklist == null)
			return;

		TextView terms = findViewById(R.id.terms);
		TextView termsTranslation = findViewById(R.id.terms_translation);

		// Newlines become <br /> before HTML parsing because Html.fromHtml treats raw newlines as
		// plain whitespace; API 24 and later take the explicit legacy mode flag, while older
		// versions only offer the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			terms.setText(Html.fromHtml(checklist.textTerms.replaceAll("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
		else
			terms.setText(Html.fromHtml(checklist.textTerms.replaceAll("\n", "<br />")));

		// An absent or empty translation hides its view instead of leaving a blank gap.
		if (checklist.textTermsTranslation != null && !checklist.textTermsTranslation.isEmpty())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				termsTranslation.setText(Html.fromHtml(checklist.textTermsTranslation.replaceAll("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
			else
				termsTranslation.setText(Html.fromHtml(checklist.textTermsTranslation.replaceAll("\n", "<br />")));
		}
		else
			termsTranslation.setVisibility(View.GONE);

		LinearLayout itemsHolder = findViewById(R.id.terms_itemsHolder);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Holds the category of the last row added, so each category heading appears only once, on
		// its first priced item.
		Category last = null;

		for (Category category : checklist.categories)
			for (Group group : category.groups)
				for (Item item : group.items)
				{
					// Items with a zero or negative price get no row, so a category whose items
					// are all unpriced never shows its heading.
					if (item.unitPrice <= 0)
						continue;

					LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.view_terms_item, itemsHolder, false);

					TextView itemCategory = layout.findViewById(R.id.terms_itemCategory);
					TextView itemCategoryTranslation = layout.findViewById(R.id.terms_itemCategoryTranslation);
					if (last != category)
					{
						last = category;
						if (category.name != null && !category.name.isEmpty())
						{
							itemCategory.setText(category.name);
							if (category.translationInline != null && !category.translationInline.isEmpty())
								itemCategoryTranslation.setText(category.translationInline);
							else
								itemCategoryTranslation.setVisibility(View.GONE);
						}
						else
						{
							itemCategoryTranslation.setVisibility(View.GONE);
							itemCategory.setVisibility(View.GONE);
						}
					}
					else
					{
						itemCategoryTranslation.setVisibility(View.GONE);
						itemCategory.setVisibility(View.GONE);
					}

					TextView itemGroup = layout.findViewById(R.id.terms_itemGroup);
					TextView itemGroupTranslation = layout.findViewById(R.id.terms_itemGroupTranslation);
					// Unlike the category heading, the group heading is repeated on every row of
					// that group.
					if (group.name != null && !group.name.isEmpty())
					{
						itemGroup.setText(group.name);
						if (group.translationInline != null && !group.translationInline.isEmpty())
							itemGroupTranslation.setText(group.translationInline);
						else
							itemGroupTranslation.setVisibility(View.GONE);
					}
					else
					{
						itemGroupTranslation.setVisibility(View.GONE);
						itemGroup.setVisibility(View.GONE);
					}

					TextView itemView = layout.findViewById(R.id.terms_item);
					TextView itemViewTranslation = layout.findViewById(R.id.terms_itemTranslation);
					TextView price = layout.findViewById(R.id.terms_price);

					itemView.setText(item.name);
					// unitPrice is in hundredths: 1250 becomes 12.5 and prints as "€ 12.50", using
					// the decimal separator of the default locale.
					price.setText(String.format(Locale.getDefault(), "\u20ac %.02f", item.unitPrice / 100f));

					if (item.translationInline != null && !item.translationInline.isEmpty())
						itemViewTranslation.setText(item.translationInline);
					else
						itemViewTranslation.setVisibility(View.GONE);

					itemsHolder.addView(layout, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
	}

	/**
	 * Relies on a loaded checklist; closing either goes through authentication first or straight
	 * to signatures.
	 */
	public void onNextClick(View view)
	{
		if (checklist.requestPinToClose)
			startActivity(new Intent(this, AuthActivity.class));
		else
			startActivity(new Intent(this, SignaturesActivity.class));
	}
}
