/*
 * Collects a dues record or, when the INFO extra is "PSB", a professional subscription record,
 * validates the form and sends it to the server as a query string from a background task. A
 * receipt can be attached by camera, gallery or file picker. Each of these copies the chosen file
 * into the temp upload directory under the name held in curPhoto and starts UploadToServer on it.
 * The same curPhoto name is sent as the receipt field on submit. The three date fields share one
 * picker listener and one Calendar, with curEdit recording which field opened the picker, and the
 * server reply is handled in onPostExecute according to cgiCmd.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateDuesSubscriptions extends AppCompatActivity
{
	/**
	 * Selects how onPostExecute treats the server reply; the submit handler sets it to 3 just
	 * before starting the task.
	 */
	int cgiCmd;
	private ProgressDialog progress;
	/**
	 * Request codes passed with the permission prompts so the two prompts can be told apart.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_CAMERA = 2;
	/**
	 * Both permission helpers request this whole array, not just the single permission they check.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_CONTACTS,
			};

	EditText datePaid;
	/**
	 * The date field that opened the picker; updateLabel writes the chosen date into it and picks
	 * the format by comparing against datePaid.
	 */
	EditText curEdit;
	/**
	 * Record type from the "INFO" extra or saved state; it is also sent as iType, and "PSB"
	 * switches the form to subscription mode.
	 */
	String info = "";

	Bitmap photo = null;
	String imageFilePath = "";
	/**
	 * Receipt file name shared by every attach path, the staged file in the temp upload directory
	 * and the receipt parameter of the submit request.
	 */
	String curPhoto = "";
	String selectedImagePath = "";
	String demail = "";

	DatePickerDialog.OnDateSetListener date;
	Calendar myCalendar;
	/**
	 * Set in onCreate when info is "PSB"; it hides the membership grade field and skips both its
	 * validation and its encoding.
	 */
	boolean isPSB = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_dues_subscriptions);

		// On recreation info comes from the bundle written by onSaveInstanceState, so the intent
		// extras are read only on first creation.
		if(savedInstanceState == null)
		{
	    	Bundle extras = getIntent().getExtras();
	    	if(extras == null) 
	    	{
	    		info = null;
	    	} 
	    	else 
	    	{
	    		info = extras.getString("INFO");
	    	}
		} 
		else 
		{
			info =  (String) savedInstanceState.getSerializable("INFO");
		}
		
		TextView cdsHdr = findViewById(R.id.cds_hdr);
		if(info.equals("PSB"))
		{
			cdsHdr.setText("Professional Subscriptions");
		}
			
		final EditText confName   = findViewById(R.id.fullName);
		final EditText locInfo   = findViewById(R.id.location_info);
		final EditText startDate   = findViewById(R.id.from_date);
		final EditText endDate   = findViewById(R.id.to_date);
		datePaid   = findViewById(R.id.date_paid);
		final EditText membershipGrade   = findViewById(R.id.membership_grade);
		final EditText amtPaid   = findViewById(R.id.amount_paid);

		ImageView imgTakePhoto = findViewById(R.id.takephoto);
		ImageView imgGallery = findViewById(R.id.gallery);
		ImageView imgFileMgr = findViewById(R.id.filemgr);

		Button btnSubmit = findViewById(R.id.btn_submit);
		Button btnClear = findViewById(R.id.btn_clear);
		
		// Subscription mode hides the grade input and its header so only the fields common to both
		// record types remain.
		if(info.equals("PSB"))
		{
			View tt = findViewById(R.id.membership_grade);
			tt.setVisibility(View.GONE);

			View mh = findViewById(R.id.membership_hdr);
			mh.setVisibility(View.GONE);
			
			cdsHdr.setText("Professional Subscriptions");
			isPSB = true;
		}
	
		long curTime = LibPDF.myGetTimeStamp();
		demail = LibPDF.getEmail();		
		// Builds the initial receipt name: the email with '@' removed and lowercased, then "__",
		// the timestamp and ".jpg". Later attaches change only the extension.
		curPhoto = demail.replace("@","").toLowerCase() + "__" + String.valueOf(curTime) + ".jpg";

		btnSubmit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(confName.getText().toString().trim().isEmpty())
				{
					LibPDF.showOKonly("Error Message","Missing organization full name.", CreateDuesSubscriptions.this);
					return;
				}

				locInfo.getText().toString().trim().isEmpty();

				if(startDate.getText().toString().trim().isEmpty())
				{
					LibPDF.showOKonly("Error Message","Missing membership/subscription start date.", CreateDuesSubscriptions.this);
					return;
				}

				// A trimmed date containing a space is rejected, so only values in the picker's
				// compact form pass.
				if(startDate.getText().toString().trim().contains(" "))
				{
					LibPDF.showOKonly("Error Message","Invalid membership/subscription start Date.", CreateDuesSubscriptions.this);
					return;
				}

				if(endDate.getText().toString().trim().isEmpty())
				{
					LibPDF.showOKonly("Error Message","Missing membership/subscription end Date.", CreateDuesSubscriptions.this);
					return;
				}

				if(endDate.getText().toString().trim().contains(" "))
				{
					LibPDF.showOKonly("Error Message","Invalid membership/subscription end Date.", CreateDuesSubscriptions.this);
					return;
				}
				
				// Start and end dates are zero-padded yyyy-MM strings, so plain string order
				// matches calendar order: month 09 sorts before 10, and an end earlier than the
				// start gives a negative result.
				if(endDate.getText().toString().compareTo(startDate.getText().toString()) < 0)
				{
					LibPDF.showOKonly("Error Message","Invalid start date", CreateDuesSubscriptions.this);
					return;
				}

				if(datePaid.getText().toString().trim().isEmpty())
				{
					LibPDF.showOKonly("Error Message","Missing date payment was made.", CreateDuesSubscriptions.this);
					return;
				}

				if(amtPaid.getText().toString().trim().isEmpty())
				{
					LibPDF.showOKonly("Error Message","Missing amount paid.", CreateDuesSubscriptions.this);
					return;
				}
								
				// The grade is required only for dues records.
				if(!isPSB)
				{
					if(membershipGrade.getText().toString().trim().isEmpty())
					{
						LibPDF.showOKonly("Error Message","Missing membership grade.", CreateDuesSubscriptions.this);
						return;
					}
				}

				// A missing staged receipt only triggers a warning; if the user goes on, curPhoto
				// is still sent as the receipt name.
				File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
				if(!f.exists())
				{
					int resp = LibPDF.showYesNo("Warning:", "Missing copy of receipt.\n\nDo you want to continue?", CreateDuesSubscriptions.this);
					// Here and after each later prompt a result of 1 cancels the action.
					if (resp == 1) return;
				}


				// Re-reads the email at submit time and uses this local copy as the owner
				// parameter.
				String demail = LibPDF.getEmail();
				if(demail.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.", CreateDuesSubscriptions.this);
					return;					
				}				
				
				// Connectivity is checked before the final confirmation, so the user is not asked
				// to confirm a request that cannot be sent.
				if (!LibPDF.isNetworkAvailable(CreateDuesSubscriptions.this)) 
				{
					LibPDF.showOKonly("Error Message",getString(R.string.no_internet), CreateDuesSubscriptions.this);
	           		return;
	           	}

				int ans = LibPDF.showYesNo("Confirmation","Create Event?", CreateDuesSubscriptions.this);
				if (ans == 1) return;

				String membership = "";

				try
				{

					if(!isPSB)
					{
						// For subscriptions membership stays empty, so membershipGrade is sent
						// with no value.
						membership = URLEncoder.encode(membershipGrade.getText().toString().trim(),"UTF-8");
					}
				
				
					// Only the name, filtered location and grade are percent-encoded as UTF-8; the
					// remaining values are appended as they stand.
					String url = "cmd=createDuesSubs&fullName=" + URLEncoder.encode(confName.getText().toString().trim(),"UTF-8") + 
								"&locationAddress=" + URLEncoder.encode(LibPDF.filterLocation(locInfo.getText().toString().trim()),"UTF-8") + 
								"&startDate=" + startDate.getText().toString().trim() + 
								"&endDate=" + endDate.getText().toString().trim() + 
								"&amountPaid=" + amtPaid.getText().toString().trim() + 
								"&membershipGrade=" + membership + 												
								"&owner=" + demail + "&receipt=" + curPhoto + "&iType=" + info + 
								"&iDate=" + datePaid.getText().toString().trim();

					String url1 = LibPDF.serverName + "?" + url;
					// Must be set before the task starts so onPostExecute takes the
					// record-creation branch.
					cgiCmd = 3;
                    
					DownloadWebpageTask dwt = new DownloadWebpageTask();

					// From Honeycomb on, the thread pool executor is requested explicitly so this
					// task can run alongside other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    			{
						dwt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url1);
	    			}
					else
	    			{
						dwt.execute(url1);
					}
				}
				catch(Exception ee)
				{


				}
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
				
				// Clears only the text fields; curPhoto and any staged receipt file are left as
				// they are.
				int ans = LibPDF.showYesNo("Confirmation","Clear entries?", CreateDuesSubscriptions.this);
				if (ans == 1) return;

				confName.setText("");
				locInfo.setText("");
				startDate.setText("");
				endDate.setText("");
				amtPaid.setText("");
				datePaid.setText("");
				membershipGrade.setText("");
			}
		});

		imgTakePhoto.setOnClickListener(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					takePhoto();
				}
			}
		);

		imgFileMgr.setOnClickListener( 
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// FilePicker's result arrives in onActivityResult under REQUEST_PICK_FILE with
					// a "file_path" extra.
					Intent intent = new Intent(CreateDuesSubscriptions.this,FilePicker.class);
					startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
				}
			}
		);
		
		imgGallery.setOnClickListener( 
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		            startActivityForResult(intent, LibPDF.SELECT_PICTURE);
				}
			}
		);

		// One listener serves all three date fields; each field's click handler sets curEdit
		// before showing the dialog, which is how updateLabel knows where to write.
		date = new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH, monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateLabel();
			}
		};
		// Shared by all pickers, so each dialog opens at the date chosen last in any field.
		myCalendar = Calendar.getInstance();

		startDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				curEdit = startDate;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				new DatePickerDialog(CreateDuesSubscriptions.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 
							myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				curEdit = endDate;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				new DatePickerDialog(CreateDuesSubscriptions.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 
								myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		datePaid.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				curEdit = datePaid;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				new DatePickerDialog(CreateDuesSubscriptions.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), 
								myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		// Hides the soft keyboard 1.5 seconds after creation; any exception from that is ignored.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
					try
					{
						hideKeyBoard(CreateDuesSubscriptions.this);
					}
					catch(Exception xx)
					{

					}
				}
		},1500);
	}

	private void updateLabel()
	{
		// Start and end dates show year and month only; the payment date shows the full date
		String myFormat = "yyyy-MM";
		// Reference comparison: only the payment field gets the full yyyy-MM-dd form.
		if(curEdit == datePaid)
			myFormat = "yyyy-MM-dd";

		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		curEdit.setText(sdf.format(myCalendar.getTime()));
	}
	
	public void hideKeyBoard(AppCompatActivity mActivity)
	{
		if(mActivity != null)
		{
	    	// Uses the currently focused view's window token to dismiss the keyboard.
	    	InputMethodManager inputManager = (InputMethodManager)mActivity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);

	    	if (inputManager != null) 
	    	{
				inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
	    	}			
		}
	}

	public void takePhoto() 
	{
		try
		{
			// Without camera permission the prompt is shown and nothing is launched; the user has
			// to tap again after granting.
			boolean bret = verifyCameraPermissions(this);
			if(!bret) return;

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	// A capture intent with no output URI returns a small thumbnail bitmap in the "data"
        	// extra, which onActivityResult reads.
        	startActivityForResult(cameraIntent,LibPDF.FROM_CAMERA);			
		}
		catch(Exception xx)
		{
			if(LibPDF.getExceptionString(xx).contains("permission"))
			{
				LibPDF.showOKonly("Error Message", "It seems that your Phone does not authorize AmakaConnect to use the Camera", this);				
			}
			else
			{
				LibPDF.showOKonly("Error Message","Unable to use the Camera",this);
			}
		}
	}
	
	public static boolean verifyCameraPermissions(Activity activity) 
	{
		// Check if we have camera permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

		// When not granted, the whole permission array is requested and false returned so the
		// caller stops.
		if (permission != PackageManager.PERMISSION_GRANTED) 
		{
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_CAMERA);
			return false;
		}
		else
		{
			return true;
		}
	}	
	
	@Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) 
    {
		// Cancelled pickers and cameras usually return no intent, so every branch below is skipped
		// in that case.
		if(data == null) return;

        try 
        {
			super.onActivityResult(requestCode,resultCode,data);

			if (requestCode == LibPDF.FROM_CAMERA && resultCode == RESULT_OK)
        	{
        		// Takes the thumbnail bitmap from the "data" extra.
        		photo = (Bitmap) data.getExtras().get("data"); 
				// Resets the extension to jpg in case an earlier attach changed it to another file
				// type.
				changeCurPhoto("jpg");

				LibPDF.saveImageFile(photo,this,curPhoto,"temp");

				// imageFilePath points at the image's path under the general temp directory, the
				// source for the copy into the upload directory.
				File temp = new File(LibPDF.g_directory_temp,curPhoto);
				imageFilePath = temp.getAbsolutePath();
				
				int ans = LibPDF.showYesNo("Confirmation","Upload image?", this);
				if (ans == 1) return;

				// Called before the new receipt is staged, and only after the user agrees to
				// upload.
				LibPDF.deleteUploadedFiles();
				
				File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
				if(f.exists())
				{
					f.delete();
				}

				File src = new File(imageFilePath);
				LibPDF.copyFile(src,f);
				
				// Sets the endpoint in LibPDF before UploadToServer starts.
				LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
			
				Intent intent = new Intent(this, UploadToServer.class);
				intent.putExtra("FILE",f.getAbsolutePath());
				startActivity(intent);
        	}
			else if (requestCode == LibPDF.SELECT_PICTURE) 
			{
				if(data != null)
				{
					selectedImagePath = "";

					Uri selectedImageUri = data.getData();
					// First tries the DATA column of the returned URI; the fallbacks below run
					// only if that gives null or empty.
					selectedImagePath = getRealPathFromURI(selectedImageUri);

					if(selectedImagePath == null || selectedImagePath.isEmpty())
					{
						try
						{
							String wholeID = DocumentsContract.getDocumentId(selectedImageUri);
			   				// Document ids have the form type:id, so the part after the colon is
			   				// used as the MediaStore _ID for a second lookup.
			   				String id = wholeID.split(":")[1];
			   				String[] column = { MediaStore.Images.Media.DATA };     
							String sel = MediaStore.Images.Media._ID + "=?";
			   				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,column, sel, new String[]{ id }, null);
			   				int columnIndex = cursor.getColumnIndex(column[0]);
			    			if (cursor.moveToFirst()) 
							{
				   				selectedImagePath = cursor.getString(columnIndex);
			    			}
			    			cursor.close();
						}
						catch(Exception zz)
						{
							selectedImagePath = "";
						}

						// Last fallback: decode the bitmap through a file descriptor and write it
						// to temp2.jpg, so a real file path exists for the copy.
						if(selectedImagePath == null || selectedImagePath.isEmpty())
						{
							Bitmap bp;
							try
							{
								bp = getBitmapFromUri(selectedImageUri);
							}
							catch(Exception xv)
							{
								Toast tt = Toast.makeText(this,"Error-2: Unable to get image.", Toast.LENGTH_LONG);
								tt.show();
								return;
							}

							File tt = new File(LibPDF.g_directory_temp,"temp2.jpg");
							LibPDF.writeBitmapToFile(bp, tt);

							selectedImagePath = tt.getAbsolutePath();
						}
					}

					File destination = new File(LibPDF.g_directory_temp,"temp.jpg");

					String mimeType = this.getContentResolver().getType(selectedImageUri);

					// The MIME type must start with "image": "image/jpeg" passes, while
					// "application/pdf" reaches the error dialog.
					if(mimeType.indexOf("image") == 0)
					{
						if(destination.exists())
						{
							destination.delete();
						}

						try
						{

							int ans = LibPDF.showYesNo("Confirmation","Upload image?", this);
							if (ans == 1) return;							
							

							LibPDF.deleteUploadedFiles();
							
							// The staged name takes the source file's extension, so a png stays a
							// png.
							String suffix = LibPDF.fileExt(selectedImagePath);

							changeCurPhoto(suffix);

							File dest = new File(LibPDF.g_directory_temp_upload,curPhoto);
							if(dest.exists())
							{
								dest.delete();
							}
			
							File src = new File(selectedImagePath);
							// If write permission is missing, the user is prompted and the copy
							// and upload are skipped; the renamed curPhoto is kept.
							boolean bret = verifyStoragePermissions(this);
							if(!bret) return;
	
							LibPDF.copyFile(src,dest);

							imageFilePath = selectedImagePath;
							
							LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
						
							Intent intent = new Intent(this, UploadToServer.class);
							intent.putExtra("FILE",dest.getAbsolutePath());
							startActivity(intent);
						}
						catch(Exception vv)
						{
							String err = LibPDF.getExceptionString(vv);
							Toast tt = Toast.makeText(this,err, Toast.LENGTH_LONG);
							tt.show();
						}
					}
					else
					{
						LibPDF.showOKonly("Error Message","Invalid image type.", this);
					}
				}
			}	
			else if (resultCode == RESULT_OK && requestCode == LibPDF.REQUEST_PICK_FILE && data.hasExtra("file_path"))
			{

				int ans = LibPDF.showYesNo("Confirmation","Upload document?", this);
				if (ans == 1) return;					
			
				LibPDF.deleteUploadedFiles();

				File selectedFile = new File(data.getStringExtra("file_path"));
				selectedImagePath = selectedFile.getAbsolutePath();

				String demail = LibPDF.getEmail();
				if(demail.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to retrieve your saved email address.", this);
					return;					
				}

				// As in the gallery branch, the staged copy keeps the picked file's extension
				// under the same receipt name.
				String suffix = LibPDF.fileExt(selectedImagePath);

				changeCurPhoto(suffix);

				File dest = new File(LibPDF.g_directory_temp_upload,curPhoto);
				if(dest.exists())
				{
					dest.delete();
				}

				File src = new File(selectedImagePath);
				boolean bret = verifyStoragePermissions(this);
				if(!bret) return;

				LibPDF.copyFile(src,dest);

				imageFilePath = selectedImagePath;
		
				LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
				
				Intent intent = new Intent(this, UploadToServer.class);
				intent.putExtra("FILE",dest.getAbsolutePath());
				startActivity(intent);
			}				
        }
        catch(Exception xx)
        {
        	// Any failure in the branches above is shown to the user as a toast with the exception
        	// text.
        	Toast t = Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG);
			t.show();        	
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so the record type survives recreation.
		outState.putSerializable("INFO", info);
	}

    /**
     * Returns null when the query gives no cursor, the DATA column is absent or there is no row;
     * the caller then tries its fallbacks.
     */
    public String getRealPathFromURI(Uri contentUri) 
	{
		String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor == null)
		{
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(column_index >= 0 && cursor.moveToFirst()) 
		{
            res = cursor.getString(column_index);
        }

        cursor.close();
		return res;
    }

	/**
	 * Opens the URI read-only, decodes it and closes the descriptor; I/O errors go to the caller,
	 * which shows a toast and stops.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException 
	{
		ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
    	FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
    	Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
    	parcelFileDescriptor.close();
    	return image;
	}

	public static boolean verifyStoragePermissions(Activity activity) 
	{
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) 
		{
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
			return false;
		}
		else
		{
			return true;
		}
	}

	// Replaces the extension of curPhoto with the given one
	void changeCurPhoto(String ext)
	{
		// The split is on a literal dot and only the last piece is replaced, so dots in the email
		// part survive: p.q__5.jpg with "pdf" becomes p.q__5.pdf. A name with no dot is replaced
		// by the extension alone.
		String[] tt = curPhoto.split("\\.");
		tt[tt.length - 1] = ext;
		curPhoto = tt[0];
		for(int i = 1; i < tt.length;++i)
		{
			curPhoto += "." + tt[i];
		}
	}
	
	/**
	 * Shows the given text in an OK dialog with an empty title.
	 */
	void showPath(String xx)
	{
		LibPDF.showOKonly("",xx,CreateDuesSubscriptions.this);
	}

	/**
	 * Sends the request URL in the background and gives the reply to the UI thread.
	 */
	private class DownloadWebpageTask extends AsyncTask<String,Void, String> 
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
                // An I/O failure becomes an empty reply, which onPostExecute reports as an
                // incomplete request.
                return "";
            }
        }
    
        @Override
        protected void onPostExecute(String result) 
        {
			// Strips one trailing newline so "OK\n" becomes "OK" before the checks below.
			String s = LibPDF.removeLastCharIfNewline(result);

			if(cgiCmd == 3)
			{
				// "Error:" anywhere in the reply counts as a server error, and the reply is shown
				// as it stands.
				if(s.contains("Error:"))
				{
					LibPDF.showOKonly("Error Message",s, CreateDuesSubscriptions.this);
					return;
				}
				
				if(s.isEmpty())
				{
					LibPDF.showOKonly("Error Message","Unable to complete request.", CreateDuesSubscriptions.this);
				}
				else
				{
					try
					{
						File tt = new File(LibPDF.g_directory_uploads,curPhoto);
						File src = new File(LibPDF.g_directory_temp_upload,curPhoto);

						// Only when LibPDF.isMe() is true, the staged receipt is moved into the
						// uploads directory, and only if no file of that name is there yet.
						if(LibPDF.isMe())
						{
							if(!tt.exists() && src.exists())
							{
								LibPDF.copyFile(src, tt);
								src.delete();
							}							
						}


						LibPDF.showOKonly("Confirmation", "Record has been successfully created.", CreateDuesSubscriptions.this);
						// Closes the form once the record is created.
						finish();
					}
					catch(Exception zz)
					{
						LibPDF.showOKonly("Error Message", "Unable to complete request.", CreateDuesSubscriptions.this);
					}
				}
			}

		}
    }
}
