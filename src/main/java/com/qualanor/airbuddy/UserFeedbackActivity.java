/*
 * Collects user feedback, prefilling the email field from the first device account whose name is
 * an email address. Sending validates email, then body text, then name. The first failure shows an
 * alert and returns a negative code, and only a zero result goes on to submitFeedback.
 * submitFeedback reads the fields again, builds a semicolon-separated label string from the three
 * type checkboxes, hands everything to FeedbackSender and closes the activity.
 */
package com.qualanor.airbuddy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qualanor.airbuddy.feedback.FeedbackSender;

import java.util.regex.Pattern;

public class UserFeedbackActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keyboard starts hidden even though populateFields requests focus for an input field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_user_feedback);
        
        populateFields();
    }    	
    
    boolean isEmptyText(String s)
    {
    	return (s == null) || (s.length() == 0);
    }
    
	/**
	 * Focus goes to the name field and moves to the body only when a name is prefilled.
	 */
	private void populateFields() 
	{     
		EditText uidTxt = (EditText)findViewById(R.id.EditTextName);
		uidTxt.requestFocus();
		
		UserFeedbackData fd = findAccountFeedbackInfo();    	       	
		if(fd != null)
		{
			if(!isEmptyText(fd.name))
			{
				uidTxt.setText(fd.name);
			
				EditText fdBodyTxt = (EditText)findViewById(R.id.EditTextFeedbackBody);
				fdBodyTxt.requestFocus();
			}
			
			if(!isEmptyText(fd.email))
			{
				EditText emailTxt = (EditText)findViewById(R.id.EditTextEmail);
				emailTxt.setText(fd.email);
			}
		}
	}

	public void sendFeedback(View v)
	{
		EditText emailTxt = (EditText)findViewById(R.id.EditTextEmail);
		String email = emailTxt.getText().toString();		
		EditText uidTxt = (EditText)findViewById(R.id.EditTextName);
		String uid = uidTxt.getText().toString();
		EditText fbBodyTxt = (EditText)findViewById(R.id.EditTextFeedbackBody);
		String fbBody = fbBodyTxt.getText().toString();

		// Both flags are false here, so an invalid email shows the feedbackEmailMissing message.
		int eval = validateFeedback(email,uid,fbBody,false,false);

		if(eval != 0)
			return;

		submitFeedback();
	}
	
	void submitFeedback()
	{
		// Values are read again from the views rather than passed in from sendFeedback.
		EditText uidTxt = (EditText)findViewById(R.id.EditTextName);
		String uid = uidTxt.getText().toString();

		EditText emailTxt = (EditText)findViewById(R.id.EditTextEmail);
		String email = emailTxt.getText().toString();

		EditText fdBodyTxt = (EditText)findViewById(R.id.EditTextFeedbackBody);
		String fdBody = fdBodyTxt.getText().toString();		
		CheckBox ckBug = (CheckBox)findViewById(R.id.CheckBoxFeedbacktypeBug);
		boolean checkedBug = ckBug.isChecked();
		
		CheckBox ckQuestion = (CheckBox)findViewById(R.id.CheckBoxFeedbacktypeQuestion);
		boolean checkedQuestion = ckQuestion.isChecked();
		
		CheckBox ckGeneral = (CheckBox)findViewById(R.id.CheckBoxFeedbacktypeGeneral);
		boolean checkedGeneral = ckGeneral.isChecked();
		
		String defaultBugLabel = "bug";
		String defaultQuestionLabel = "question";
		String defaultGeneralLabel = "general";
		
		String labels = "";
		 
		// Bug and question get a trailing ';' but general does not. For example, bug plus general
		// gives 'bug;general', question alone gives 'question;', and no boxes give an empty
		// string.
		if(checkedBug)
			labels += defaultBugLabel + ";";
		
		if(checkedQuestion)
			labels += defaultQuestionLabel + ";";
		
		if(checkedGeneral)
			labels += defaultGeneralLabel;
		
		FeedbackSender.sendFeedback(uid, email, labels, fdBody);
		finish();
	}
	
	public void cancelFeedback(View v)
	{
		finish();
	}
	
	int validateFeedback(String email, String uid, String fbBody, boolean needPhone, boolean needResponse)
	{
		// Checks run in the order email, body, name, and stop at the first failure with -1, -2 or
		// -3. needResponse takes precedence over needPhone when choosing the email message. The
		// missing-name alert offers yes and no buttons, each with its own listener.
		Resources r = getResources();

		if(!isValidEmail(email))
		{
			String message = r.getString(R.string.feedbackEmailMissing);
			
			if(needResponse)
				message = r.getString(R.string.feedbackEmailNeededForResponse);			
			else if(needPhone)			
				message = r.getString(R.string.feedbackEmailNeededForAnonymous);
			
			new AlertDialog.Builder(this)
			.setTitle(r.getString(R.string.feedbackDlgTitle))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new UserFeedbackNoOpListener(this))
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			return -1;
		}

		if(!isValidFeedbackText(fbBody))
		{
			new AlertDialog.Builder(this)
			.setTitle(r.getString(R.string.feedbackDlgTitle))
			.setMessage(r.getString(R.string.feedbackTextMissing))
			.setPositiveButton(android.R.string.ok, new UserFeedbackDismissListener(this))
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			return -2;
		}

		if(!isValidName(uid))
		{
			new AlertDialog.Builder(this)
			.setTitle(r.getString(R.string.feedbackDlgTitle))
			.setMessage(r.getString(R.string.feedbackNameMissing))
			.setPositiveButton(android.R.string.yes, new UserFeedbackSendListener(this))
			.setNegativeButton(android.R.string.no, new UserFeedbackCancelListener(this))
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			return -3;
		}

		return 0;
	}

	boolean isValidEmail(String email)
	{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// matches() requires the whole string to fit the platform email pattern, so an empty field
		// or surrounding spaces fail.
		return emailPattern.matcher(email).matches();
	}

	boolean isValidName(String s)
	{
		// Any non-empty string passes, including one of only spaces; isValidFeedbackText applies
		// the same rule.
		if(s == null || s.isEmpty())
			return false;

		return true;
	}

	boolean isValidFeedbackText(String s )
	{
		if(s == null || s.isEmpty())
			return false;

		return true;
	}

	UserFeedbackData findAccountFeedbackInfo()
	{      
		// Returns data for the first account whose untrimmed name fully matches the email pattern,
		// or null when no account does.
		Pattern     emailPattern = Patterns.EMAIL_ADDRESS;
		Account[]   accounts = AccountManager.get(this).getAccounts();

		for(Account account : accounts)
		{
			boolean matches = emailPattern.matcher(account.name).matches();
			if(matches)
			{
				UserFeedbackData fd = new UserFeedbackData(this);
				// email carries the trimmed account address and fills the email field. name
				// is set to null, so the name field is not prefilled.
				fd.email = account.name.trim();
				fd.name = null;
				return fd;
			}
		}
		return null;
	}

  
}
