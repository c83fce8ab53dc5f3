/*
 * Shows the expense item entry layout; the activity does nothing beyond inflating that view.
 */
package net.calvovel.saintleopdf;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EnterExpenseItemsActivity extends AppCompatActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_expense_items);
	}
}
