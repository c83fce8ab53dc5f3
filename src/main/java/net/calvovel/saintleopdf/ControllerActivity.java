/*
 * Serves as the main screen after login: two spinners and three buttons start event creation or
 * event listings, and the options menu requests reports, imports an Excel file or logs off. Each
 * server request builds a query URL from LibPDF.serverName and the saved email, sets cgiCmd, and
 * runs a DownloadWebpageTask. That task's onPostExecute routes the reply by the code it copied to
 * ListAllEventsActivity, ShowDocActivity or BrowserActivity. Two seconds after creation a PDFTask
 * asks whether the user is on the committee and reveals hidden menu items from the reply; while
 * offline, pdfRunnable retries every five seconds. Excel import runs FilePicker, copies the file
 * into a temp directory and starts UploadToServer, and onResume then opens the processing result,
 * coordinated through flags shared in LibPDF.
 */
package net.calvovel.saintleopdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ControllerActivity extends AppCompatActivity
{
	/**
	 * Request code sent with the permission prompt in verifyStoragePermissions.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Asked for all together whenever write storage is not yet granted, although only
	 * WRITE_EXTERNAL_STORAGE is checked before asking.
	 */
	private static String[] PERMISSIONS_STORAGE =
				{   android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.CAMERA,
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_COARSE_LOCATION,
					android.Manifest.permission.READ_CONTACTS    };
			
	Menu myMenu;
	TextView cu;
	WebView mWebView;
	Spinner mainEvents;
	/**
	 * Reply code each DownloadWebpageTask copies when it is constructed: 4 event list, 6 to 8
	 * reports, 9 committee review, 10 the getfacs reply, 11 submission forms.
	 */
	int cgiCmd;
	String selectedImagePath;
	private ProgressDialog progress;
	/**
	 * Name given to the copied Excel file; it is kept as a field because onResume puts it in the
	 * processExcel URL after UploadToServer returns.
	 */
	String curPhoto = "";
	/**
	 * Set by the first onItemSelected call of each spinner, which Android delivers when the
	 * spinner is first laid out, so that initial callback does not trigger a button click.
	 */
	boolean spinner1Init = false;
	boolean spinner2Init = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_controller);
			// Cleared here so the onResume that follows creation does not start processing a stale
			// upload.
			LibPDF.didExcelUpload = false;
			
			cu = findViewById(R.id.currentUser);
			cu.setText(LibPDF.getEmail());
			
			// Position 0 acts as a prompt that the create-new handler ignores; positions 1 to 5
			// select the event type.
			String[] events = getResources().getStringArray(R.array.main_types);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,events);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mainEvents= findViewById(R.id.spinner_main_event);
			mainEvents.setAdapter(adapter);
			mainEvents.setSelection(0);
			
			// get list of years
			//
			int curYr = Calendar.getInstance().get(Calendar.YEAR);
			
			// For a current year N the list reads "Select Year", N, N-1 and so on down to 2018, so
			// index 0 is always the prompt.
			final ArrayList<String> yrs = new ArrayList<String>();
			yrs.add("Select Year");
			yrs.add(String.valueOf(curYr));
			int i;
			for (i = curYr-1; i >= 2018; i--)
			{
				yrs.add(String.valueOf(i));
			}
			
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,yrs);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner years = findViewById(R.id.spinner_year);
			years.setAdapter(adapter);
			years.setSelection(0);
			
			mainEvents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
				{
					// Skips the layout-time callback, so only a user's choice clicks
					// cmd_create_new, which then routes by the selected position.
					if (! spinner1Init)
					{
						spinner1Init = true;
						return;
					}
					findViewById(R.id.cmd_create_new).performClick(); 
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			
			years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
				{
					if (! spinner2Init)
					{
						spinner2Init = true;
						return;
					}
					findViewById(R.id.cmd_show_some).performClick(); 
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			
			findViewById(R.id.cmd_create_new).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Nothing opens while the prompt entry is selected.
					if (mainEvents.getSelectedItemPosition() <= 0)
						return;
	
					String demail = LibPDF.getEmail();
						
					// No request can be built without a saved email, so the app's launch activity
					// is started again with FLAG_ACTIVITY_CLEAR_TOP to return the user to the
					// start.
					if (demail.isEmpty())
					{
						LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						return;
					}
						
					// Cases 2 to 4 share CreateDuesSubscriptions and differ only by the INFO extra
					// it receives; cases 1 and 5 open their own activities.
					switch (mainEvents.getSelectedItemPosition())
					{
					case 1: // conf
						Intent intent = new Intent(ControllerActivity.this, CreateConfActivity.class);
						startActivity(intent);
						break;
					
					case 2: // Dues
						intent = new Intent(ControllerActivity.this, CreateDuesSubscriptions.class);
						intent.putExtra("INFO", "MBD");
						startActivity(intent);
						break;
						
					case 3: // professional
						intent = new Intent(ControllerActivity.this, CreateDuesSubscriptions.class);
						intent.putExtra("INFO", "PSB");
						startActivity(intent);
						break;
						
					case 4: // research
						intent = new Intent(ControllerActivity.this, CreateDuesSubscriptions.class);
						intent.putExtra("INFO", "RAC");
						startActivity(intent);
						break;
						
					case 5: // cert
						intent = new Intent(ControllerActivity.this, CreateCertWorkshopActivity.class);
						startActivity(intent);
						break;
					}
				}
			});
	
			findViewById(R.id.cmd_show_all).setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{
					String demail = LibPDF.getEmail();
				
					if (demail.isEmpty())
					{
						LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						return;
					}
						
					// asUser 0 marks a request made as the ordinary user; only the review_approve
					// menu item sets it to 1.
					LibPDF.asUser = 0;
					String url1 = LibPDF.serverName+"?cmd=showall&email="+demail;
					// cgiCmd must be set before the task is constructed, because the task copies
					// it into its cmd field at that moment.
					cgiCmd = 4;
					DownloadWebpageTask task = new DownloadWebpageTask(); 
					// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial
					// executor; the thread pool lets this request run alongside others.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
					else 
						task.execute(url1);			
				}
			});
		
			findViewById(R.id.cmd_show_some).setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) 
				{
					// The prompt entry at position 0 is ignored, so a request always carries a
					// real year.
					if (years.getSelectedItemPosition() <= 0)
						return;
					
					String dyr = years.getSelectedItem().toString();
					
					String demail = LibPDF.getEmail();

					if (demail.isEmpty())
					{
						LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						return;
					}

					LibPDF.asUser = 0;
					// The selected spinner text is appended unchanged as the year parameter after
					// the same showall query the show-all button sends.
					String url1 = LibPDF.serverName + "?cmd=showall&email=" + demail + "&year=" + dyr;
					cgiCmd = 4;
					DownloadWebpageTask task = new DownloadWebpageTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
					else
						task.execute(url1);
				}
			});
		
			// After two seconds, checks the network and, if it is available, asks the server
			// whether this email belongs to the committee; when offline it hands over to
			// pdfRunnable, which keeps retrying.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				public void run() 
				{
					try
					{
						if (LibPDF.isNetworkAvailable(ControllerActivity.this))
						{
							String demail = LibPDF.getEmail();
									
							if (!demail.isEmpty())
							{
								String url1 = LibPDF.serverName+"?cmd=isCommittee&email="+demail;
								// Unlike cgiCmd, cgi_Cmd is not copied by the task; PDFTask reads
								// it only when the reply arrives.
								cgi_Cmd = 1;
								PDFTask task = new PDFTask(); 
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
								else 
									task.execute(url1); 
							}
						}
						else
							pdfHandeler.postDelayed(pdfRunnable, 5000);	
					}
					catch (Exception xx){}
				}
			}, 2000);
		}
		
		catch (Exception xx)
		{
			// Any failure during setup is shown as a toast instead of closing the activity.
			Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.general_menu, menu);
	    myMenu = menu;
	    // These five items start hidden; PDFTask reveals review_approve and three others once the
	    // committee reply arrives.
	    myMenu.findItem(R.id.review_approve).setVisible(false);
	    myMenu.findItem(R.id.proxy_events).setVisible(false);
	   myMenu.findItem(R.id.setEmail).setVisible(false);
	   myMenu.findItem(R.id.registerFac).setVisible(false);
	   myMenu.findItem(R.id.view_submission_docs).setVisible(false);
	   
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		try
		{
			Intent intent;
			String url1, demail = "", url;
			DownloadWebpageTask task;
			switch (item.getItemId()) 
			{
			case R.id.waiting_approval:
				// Sets the shared title before the request; the three report items map to cgiCmd
				// 6, 7, 8 and rtype 1, 2, 3 in that order.
				LibPDF.g_title = "Waiting Approval by Chair.";
				demail = LibPDF.getEmail();
							
				// Unlike the buttons, these menu items only show the error and stay on this
				// screen.
				if (demail.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
					return(true);
				}
							
				LibPDF.asUser = 0;
				url1 = LibPDF.serverName+"?cmd=getReport&rtype=1&email="+demail;
				cgiCmd = 6;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
				return(true);
					
			case R.id.filed_events:
				LibPDF.g_title = "Approved by Chair - Waiting Review by PDF Committee";
				demail = LibPDF.getEmail();
							
				if (demail.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
					return(true);
				}
							
				LibPDF.asUser = 0;
				url1 = LibPDF.serverName+"?cmd=getReport&rtype=2&email="+demail;
				cgiCmd = 7;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
				return(true);
					
			case R.id.completed_events:
				LibPDF.g_title = "Completed Events";
				demail = LibPDF.getEmail();
							
				if (demail.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.",ControllerActivity.this);
					return(true);
				}
							
				LibPDF.asUser = 0;
				url1 = LibPDF.serverName+"?cmd=getReport&rtype=3&email="+demail;
				cgiCmd = 8;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1);
				return(true);
						
			case R.id.review_approve:
				demail = LibPDF.getEmail();
							
				// Review requests go out as asUser 1 with rtype 0 and no email check; the cmd 9
				// reply later adds the MEE extra for ShowDocActivity.
				LibPDF.asUser = 1;
				url1 = LibPDF.serverName+"?cmd=getReport&rtype=0&email="+demail;
				cgiCmd = 9;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
				return(true);
					
			case R.id.import_excel_doc: // doc
				getExcelDoc();
				return(true);
						
			case R.id.proxy_events:
				getSample(); 
				return(true);
									
			case R.id.setEmail: // set facility
				url1 = LibPDF.serverName+"?cmd=getfacs";
				cgiCmd = 10;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
				return(true);
					
			case R.id.registerFac:
				// Opens the registration page directly in BrowserActivity through the URL extra,
				// with no server round trip from here and a fixed email parameter.
				url = LibPDF.serverName+"?cmd=genreg2&email=XXXX";
				intent = new Intent(this, BrowserActivity.class);
				intent.putExtra("URL", url);
				startActivity(intent);
				return(true);
					
			case R.id.view_submission_docs:
				url1 = LibPDF.serverName+"?cmd=view_submission_forms";
				cgiCmd = 11;
				task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
				return(true);
					
			case R.id.logoff:
				// A showYesNo result of 1 keeps the user logged in; any other answer deletes the
				// login file, and finishAffinity closes this activity and those below it in the
				// task that share its affinity.
				int ans = LibPDF.showYesNo("Confirmation", "Log off from App?", ControllerActivity.this);
				if (ans == 1)
					return(true);
						
				LibPDF.deleteLoginFile();
				finishAffinity();
							
				return(true);
			}
			
			// Unhandled items, and any item after an exception, fall back to the framework
			// handler.
			return(super.onOptionsItemSelected(item));
		}
		catch (Exception xx)
		{
			Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
			return(super.onOptionsItemSelected(item));
		}
	}

	// retries the committee check while the network is unavailable
	Handler pdfHandeler = new Handler();
	AlertDialog pdfAlert  = null;
	/**
	 * Makes the same check as the delayed runnable in onCreate but reposts itself, so it polls
	 * every five seconds until the network is up, then sends one isCommittee request; onDestroy
	 * removes any pending post.
	 */
	public Runnable pdfRunnable = new Runnable() 
	{
		public void run()
		{
			try 
			{
				if (LibPDF.isNetworkAvailable(ControllerActivity.this))
				{
					String demail = LibPDF.getEmail();
					
					// With no saved email the polling ends without a request.
					if (!demail.isEmpty())
					{
						String url1 = LibPDF.serverName+"?cmd=isCommittee&email="+demail;
						cgi_Cmd = 1;
						PDFTask task = new PDFTask(); 
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
						else 
							task.execute(url1); 
					}
				}
				else
					pdfHandeler.postDelayed(this, 5000);	
			}
			
			catch (Exception xx)
			{
				Toast.makeText(ControllerActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
			}
		}
	};
				
	/**
	 * Reply code PDFTask compares when its result arrives; only the value 1 is acted on.
	 */
	int cgi_Cmd;

	private class PDFTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... urls) 
		{
			try 
			{
				return LibPDF.downloadUrl(urls[0]);
			} 
			catch (IOException e)
			{
				// An empty reply matches neither marker in onPostExecute, so a failed download
				// leaves the menu unchanged.
				return "";
			}
		}
			
		@Override
		protected void onPostExecute(String result) 
		{
			String s = LibPDF.removeLastCharIfNewline(result);
				
			// A reply containing :2: shows only review_approve, while one containing :1: also
			// shows setEmail, registerFac and view_submission_docs; the reply is kept as
			// LibPDF.whoami. This relies on myMenu having been set by onCreateOptionsMenu.
			if (cgi_Cmd == 1 && (s.contains(":1:") || s.contains(":2:")))
			{
				LibPDF.whoami = s;
				myMenu.findItem(R.id.review_approve).setVisible(true);
				if (s.contains(":1:"))
				{
					myMenu.findItem(R.id.setEmail).setVisible(true);
					myMenu.findItem(R.id.registerFac).setVisible(true); 
					myMenu.findItem(R.id.view_submission_docs).setVisible(true); 
				}
			}
		}
	}

	@Override
	public void onResume() 
	{
		cu.setText(LibPDF.getEmail());
		
		try
		{
			super.onResume();
			// didExcelUpload is set just before UploadToServer starts, so the resume after that
			// activity returns opens ShowDocActivity with the processExcel URL for curPhoto;
			// clearing the flag first makes this happen once.
			if (LibPDF.didExcelUpload)
			{
				LibPDF.didExcelUpload = false;
				String demail = LibPDF.getEmail();
				String url1 = LibPDF.serverName + "?cmd=processExcel&email=" + demail + "&fname=" + curPhoto;
				Intent intent = new Intent(ControllerActivity.this, ShowDocActivity.class);
				intent.putExtra("INFO",url1);
				startActivity(intent);
				return;
			}
				
			// Each of these shared flags reloads the full event list once; if both are set,
			// restart2 is handled and finishedUpload remains set for the next resume.
			if (LibPDF.restart2 == 1) 
			{
				LibPDF.restart2 = 0;
				String demail = LibPDF.getEmail();
							
				String url1 = LibPDF.serverName + "?cmd=showall&email=" + demail;
				cgiCmd = 4;
				DownloadWebpageTask task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1); 
			} 
			else if (LibPDF.finishedUpload) 
			{
				LibPDF.finishedUpload = false;
				String demail = LibPDF.getEmail();
							
				String url1 = LibPDF.serverName + "?cmd=showall&email=" + demail;
				cgiCmd = 4;
				DownloadWebpageTask task = new DownloadWebpageTask(); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1); 
				else 
					task.execute(url1);
			}
		}
		
		catch (Exception xx)
		{
			Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Downloads one URL off the main thread, then routes the reply on the main thread by the
	 * command captured in cmd; codes with no branch produce no action.
	 */
	private class DownloadWebpageTask extends AsyncTask<String, Void, String> 
	{
		// the command this request was made for, as a later request may set cgiCmd before the reply
		final int cmd = cgiCmd;

		@Override
		protected String doInBackground(String... urls) 
		{
			try 
			{
				return LibPDF.downloadUrl(urls[0]);
			} 
			catch (IOException e)
			{
				// This failure text contains "Error:", so every branch in onPostExecute treats it
				// as an error reply.
				return "Error: Unable to complete request.";
			}
		}
					
		@Override
		protected void onPostExecute(String result) 
		{
			String s = LibPDF.removeLastCharIfNewline(result);
					
			// Event lists go to ListAllEventsActivity as the raw reply in INFO; "Error:" anywhere
			// in the reply shows it in a dialog instead.
			if (cmd == 4 )
			{
				if (s.contains("Error:"))
				{
					LibPDF.showOKonly("Error Message",s,ControllerActivity.this);
					return;
				}
							
				Intent intent = new Intent(ControllerActivity.this, ListAllEventsActivity.class);
				intent.putExtra("INFO",s);
				startActivity(intent);
			}
					
			else if (cmd == 6 || cmd == 7 || cmd == 8 ) 
			{
				// Reports count a reply as an error only when it begins with "Error:", and drop
				// the "Error: " prefix before showing it, so "Error: none found" is shown as "none
				// found".
				if (s.indexOf("Error:") == 0) 
					LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ControllerActivity.this);
				else 
				{
					Intent intent = new Intent(ControllerActivity.this, ShowDocActivity.class);
					intent.putExtra("INFO",s);
					startActivity(intent);
				}
			}
			
			else if (cmd == 9) // admin/committee
			{
				if (s.contains("Error:")) 
				{
					LibPDF.showOKonly("Error Message", s, ControllerActivity.this);
					return;
				}
				Intent intent = new Intent(ControllerActivity.this, ShowDocActivity.class);
				intent.putExtra("INFO", s);
				intent.putExtra("MEE", "1");
				startActivity(intent);
			}
			
			else if (cmd == 10) // set email address
			{
				if (s.contains("Error:")) 
				{
					LibPDF.showOKonly("Error Message", s, ControllerActivity.this);
					return;
				}
				Intent intent = new Intent(ControllerActivity.this, ShowDocActivity.class);
				intent.putExtra("INFO", s);
				startActivity(intent);
			}
			else if (cmd == 11)  // submission forms
			{
				if (s.contains("Error:")) 
				{
					// Here only "Error:" is removed, so a following space stays at the front of
					// the message.
					LibPDF.showOKonly("Error Message", s.replace("Error:",""), ControllerActivity.this);
					return;
				}
				// The reply is passed as INFO here, whereas registerFac passes a URL extra to the
				// same activity.
				Intent intent = new Intent(ControllerActivity.this, BrowserActivity.class);
				intent.putExtra("INFO", s);
				startActivity(intent);
			}
		}
	}
				
	/**
	 * Asks for confirmation, then starts FilePicker for a result that onActivityResult handles
	 * under REQUEST_PICK_FILE; a showYesNo result of 1 cancels.
	 */
	private void getExcelDoc() 
	{
		int ans = LibPDF.showYesNo("Confirmation", "Import Excel Expense Document?", ControllerActivity.this);
		if (ans == 1)
			return;
					
		Intent intent = new Intent(ControllerActivity.this, FilePicker.class);
		startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A pick with no data returns before the superclass is called.
		if (data == null) 
			return;
		try 
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode != RESULT_OK) 
				return;
					
			if (requestCode == LibPDF.REQUEST_PICK_FILE) 
			{
				// The picker returns the path in the file_path extra; without it nothing happens.
				if (data.hasExtra("file_path")) 
				{
					File selectedFile = new File(data.getStringExtra("file_path"));
					selectedImagePath = selectedFile.getAbsolutePath();
					int ans2 = LibPDF.showYesNo("Confirmation", "Import Document?", this);
					if (ans2 == 1)
						return;
								
					String suffix = LibPDF.fileExt(selectedImagePath);
					// Only the xlsx extension is accepted, compared in lower case.
					if (!suffix.toLowerCase().equals("xlsx")) 
					{
						LibPDF.showOKonly("Error Message",	"Invalid file format - expecting Excel 2007+ version.", this);
						return;
					}
								
					// The copy name joins a timestamp, "_excel." and the suffix in its original
					// case; the same name later goes into the processExcel URL in onResume.
					curPhoto = LibPDF.myGetTimeStamp() + "_excel." + suffix;
					LibPDF.deleteUploadedFiles();
								
					File dest = new File(LibPDF.g_directory_temp, curPhoto);
					// A file already at the destination name is removed before copying.
					if (dest.exists())
						dest.delete();
								
					File src = new File(selectedImagePath);
								
					// Without write permission the import stops here; the prompt's answer is not
					// awaited, so the user has to pick the file again afterwards.
					boolean bret = verifyStoragePermissions(ControllerActivity.this);
					if (!bret)
						return;
								
					try
					{
						LibPDF.copyFile(src,dest);
					}
					catch(Exception z) 
					{
						// A read-only file system restarts the app as a new task; any other copy
						// failure only shows a message.
						if (LibPDF.getExceptionString(z).contains("Read-only file system"))
						{	
							LibPDF.showOKonly("Error Message", "An error has occurred - try again", ControllerActivity.this);
							Intent i = getBaseContext().getPackageManager() 
								.getLaunchIntentForPackage(getBaseContext().getPackageName() );
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							return;
						}
						LibPDF.showOKonly("Error Message", "Unable to complete request.", ControllerActivity.this);
						return;
					}
								
					// uploadSvr is set before UploadToServer starts, and didExcelUpload is set so
					// that onResume handles the result when that activity returns.
					LibPDF.uploadSvr = LibPDF.serverName2+"/cgi-bin/upload.php";
					Intent intent = new Intent(ControllerActivity.this, UploadToServer.class);
					intent.putExtra("FILE", dest.getAbsolutePath());
					LibPDF.didExcelUpload = true;
					startActivity(intent); 
				}
			}
		} 
		
		catch (Exception x) 
		{
			Toast.makeText(this, LibPDF.getExceptionString(x), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it asks for
	 * every permission in PERMISSIONS_STORAGE and returns false at once.
	 */
	public static boolean verifyStoragePermissions(Activity activity) 
	{
	    // Check if we have write permission
	    int writePermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
	    if (writePermission != PackageManager.PERMISSION_GRANTED) 
	    {
	        // We don't have permission so prompt the user
	        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
	        return(false);
	    }
	    
	    return(true);
	}
	
	/**
	 * Item 0 opens proxy.html and item 1 opens proxy_dues.html on dserverName in BrowserActivity;
	 * tapping any item closes the dialog.
	 */
	private void getSample()
	{
		String[] Cmds = { "Conf/Workshop/Seminar", "Membership Dues", "Professional Subscription", "Cancel" };
		CharSequence[] cs = Cmds;
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this);
        builder.setTitle("Select Type of Event:");
		builder.setItems(cs, new DialogInterface.OnClickListener() 
        {
        		public void onClick(DialogInterface dialog, int which) 
			{
				String url;
				Intent intent;
				switch (which)
				{
				case 0:
					url = LibPDF.dserverName + "/slupdf/proxy.html"; 
					intent = new Intent(ControllerActivity.this, BrowserActivity.class);
					intent.putExtra("URL", url);
					startActivity(intent); 
					break;
					
				case 1:
					url = LibPDF.dserverName + "/slupdf/proxy_dues.html"; 
					intent = new Intent(ControllerActivity.this, BrowserActivity.class);
					intent.putExtra("URL", url);
					startActivity(intent); 
					break;
				}
			}
		});
		final AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			// Removes pending pdfRunnable posts so the offline polling does not run after the
			// activity is destroyed; errors here are ignored so that super.onDestroy still runs.
			pdfHandeler.removeMessages(0);
			pdfHandeler.removeCallbacks(pdfRunnable);
			pdfHandeler.removeCallbacksAndMessages(pdfRunnable);
		}
		catch (Exception e){};
		super.onDestroy();
	}
}
