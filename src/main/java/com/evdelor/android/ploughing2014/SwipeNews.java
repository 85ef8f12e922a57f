/*
 * Shows one news article handed over in the launching intent and decides how much of it the reader
 * may see. onCreate reads the stored login from the "corkshow" preferences and fills the header,
 * picture, caption and date. It loads the body into a WebView after rewriting embedded YouTube
 * iframes into linked thumbnails. Premium articles either show a login form, when no user is
 * stored, or a cover with a continue button and a server check, when the stored digital flag is
 * not "1". Four AsyncTask subclasses do the HTTP work off the UI thread and hand results back
 * through shared fields such as registered, requireAccess, digital and saveFin, which their
 * onPostExecute methods read to switch layout visibility.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lazylist.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state sits in public or private fields shared between onCreate and the inner tasks; each
 * task writes fields in doInBackground and reads them back in onPostExecute on the UI thread.
 */
public class SwipeNews extends Activity
{
    
    public SharedPreferences prefs;
    public TextView titleView, headView, authorView, editionView, captionView, tvLeft;
    public WebView bodyView;
    public ImageLoader imageLoader;
    public String itemPos, custid, url = App.newsServer + "/api/apps/fj_thag.php?rowsfrom=0&rowsto=20&thag=Ploughing&signingMethod=2", fname,
    		iclView, password, saveFin;
    public int newsPos, curPos;
    public ImageView pic, circle, journal;
    private Typeface regularFont, semiboldFont;

    @Override
    protected void onStop() {
    	super.onStop();
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	
    }
   /**
    * Same effect as the system back key.
    */
   public void backButton(View view){
      onBackPressed();
   }
    public ScrollView sv1;
    public RelativeLayout whiteView;
    HttpClient httpclient = new DefaultHttpClient();
	HttpPost httppost = new HttpPost(App.newsServer + "/api/apps/savetoarticles.php");

    public RelativeLayout outerLayout;
    /**
     * Parcelable supplied through the "article" extra; every later step of onCreate dereferences
     * it.
     */
    private Article theArticle;
    public LinearLayout showAllView;
    /**
     * "1" while the server says the article needs access and "0" once a check reports otherwise;
     * LoaderArticle persists the "1" case.
     */
    public String requireAccess = "1";
    public LinearLayout premiumLayout;
    
    private Button registerBtn;
    public String username;
    /**
     * isOptionClick is set when the metered cover is shown; scrollChecked is set when the reader
     * unlocks the body through the continue button or a login.
     */
    public Boolean isOptionClick = false,isFirstScroll = false, scrollChecked = false;
    public String digital, enddate;
    /**
     * registered is written by LoaderLogin, LoaderCheckArticle and LoaderArticle and read in their
     * onPostExecute; a failed request leaves whatever value an earlier task left.
     */
    public boolean registered = false, singleArticle = false, checked = false;
    private Tracker mTracker;
    
    @Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
        
        setContentView(R.layout.news_form);
        regularFont = Typeface.createFromAsset(this.getAssets(), "opensans-regular.ttf");
		semiboldFont = Typeface.createFromAsset(this.getAssets(), "opensans-semibold_0.ttf");
        
        
        imageLoader = new ImageLoader(this,1);
 
        // Login data saved by LoaderLogin lives here; an empty "user" value is what later selects
        // the login form for premium articles.
        prefs = getSharedPreferences("corkshow", Context.MODE_PRIVATE);
		username = prefs.getString("user", "");
		password = prefs.getString("password", "");
		custid = prefs.getString("custid", "");
		
        // Only the value "yes", compared case-insensitively, loads the article parcel; with any
        // other value theArticle stays null and the first dereference below throws into the outer
        // catch, which ends setup.
        String newsType = getIntent().getExtras().getString("singleArticle");
        if(newsType != null)
        {
		    if (newsType.equalsIgnoreCase("yes"))
		    {
		 		theArticle = getIntent().getExtras().getParcelable("article");	
		 		singleArticle = true;
		    }
		}
       
		// iclView is optional, so a missing value is tolerated here rather than stopping onCreate.
		try {
			iclView = getIntent().getExtras().getString("iclView"); 
		}
		catch(NullPointerException ex) {
		}
                

        // The "position" extra must be a decimal integer string; parseInt throws otherwise, and
        // this line sits outside any try block.
        itemPos=getIntent().getExtras().getString("position");
         
       
        newsPos = Integer.parseInt(itemPos);
        curPos = newsPos;
        mTracker = ((App) getApplication()).getDefaultTracker();
        // An analytics event goes out on each creation of the activity, separate from the screen
        // view sent in onResume.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("read_article").setAction("read_article").build());
        try {
        	// Keeps the soft keyboard closed when the article opens, even though the login fields
        	// may be visible.
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        	 digital = prefs.getString("digital", "");
 			 enddate = prefs.getString("enddate", "");
 			
        	System.out.println("Mark In Create View - "+theArticle.title);     
        	 premiumLayout = (LinearLayout) findViewById(R.id.premiumlayout);
        	 whiteView = (RelativeLayout) findViewById(R.id.whiteView);
        	 outerLayout = (RelativeLayout) findViewById(R.id.outerlayout);
        	 registerBtn = (Button) findViewById(R.id.registerButton);
        	 
        	 // Subscribers flagged as digital get their end date checked first, because checkDate
        	 // may reset digital to "0" and that new value decides the metered branch further
        	 // down.
        	 if(theArticle.premium == 1)
        	 {
        		 if(digital.equalsIgnoreCase("1"))
            	 {
            		 checkDate();
            		
                 }
        	 }
        	 // Premium article with no stored user: show the login and subscribe form and hide
        	 // whiteView.
        	 if(theArticle.premium == 1 && username.equalsIgnoreCase(""))
          	{
              	 premiumLayout.setVisibility(View.VISIBLE);
              	 whiteView.setVisibility(View.GONE);
        		
        		 registerBtn.setOnClickListener(new View.OnClickListener() {

                  	@Override
                  	public void onClick(View v) {
                  		
                  		// Subscribe and forgot-password links open in the system browser rather
                  		// than inside this activity.
                  		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.agrinews.example/subscribe.php"));
                  		startActivity(browserIntent);
                  				
                  	}
                  	
                  });
           	
                TextView forgotText = (TextView) findViewById(R.id.textView9);
                forgotText.setOnClickListener(new View.OnClickListener() {

                	@Override
                	public void onClick(View v) {
                		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        	browserIntent.setData(Uri.parse("https://www.agrinews.example/forgot.php"));
                         	startActivity(browserIntent);
                	}
                });
                
                final EditText usernameEdit   = (EditText)findViewById(R.id.editText1); 
                final EditText passwordEdit   = (EditText)findViewById(R.id.editText2); 
              
                // hides keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(
                	      Context.INPUT_METHOD_SERVICE);
                	// Both fields share one window, so either call closes the keyboard; the pair
                	// keeps it closed whichever field the window token comes from.
                	imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
                	imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
               
                	
                TextView loginBtn = (TextView) findViewById(R.id.button1);
                loginBtn.setOnClickListener(new View.OnClickListener()
         		{

                  @Override
                  public void onClick(View v2) {
                      // The typed values replace the username and password fields that LoaderLogin
                      // posts and then saves on success.
                      username = usernameEdit.getText().toString();
                      password = passwordEdit.getText().toString();
                                  
                          // Login is attempted only when a network is reported; otherwise the
                          // dialog's OK sends the reader to MainActivity.
                          if (isNetworkAvailable()) {	
                              new LoaderLogin().execute();
                          } else {
                             new AlertDialog.Builder(SwipeNews.this)
                             .setTitle("ERROR")
                             .setMessage(
                                              "No Internet Connection! Please turn on internet and try again!")
                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) { 
                            	  
                                      		           Intent intent = new Intent(SwipeNews.this, MainActivity.class);
                                      		           SwipeNews.this.startActivity(intent);
                                      		  	
                                               } })
                                         .setIcon(android.R.drawable.ic_dialog_alert)
                                         .show();
                                  }

                        
                  }
          
                  });
                ImageView thumbImage = (ImageView) findViewById(R.id.image22);
    			TextView title2 = (TextView) findViewById(R.id.title22);
    			title2.setTypeface(semiboldFont);
    			TextView caption2 = (TextView) findViewById(R.id.description22);
    			caption2.setTypeface(regularFont);
    			
    			 
                
                // The login form also shows a preview card with the article title, its cst text
                // and thumbnail.
                title2.setText(theArticle.title);
    			
    			caption2.setText(theArticle.cst);
                imageLoader.DisplayImage(App.newsServer + "/WEBFILES/" + theArticle.thumbimage, thumbImage);

          	}
        	else
        	{
        		// A logged-in reader of a premium article keeps whiteView visible; checkDate or
        		// LoaderCheckArticle hides it later, depending on the digital flag.
        		if(theArticle.premium == 1)
        		{
        			
        		}
        		else
        		{
        			whiteView.setVisibility(View.GONE);
        		}
        		 	
        	}
        	tvLeft =  (TextView) findViewById(R.id.leftText);
        	showAllView = (LinearLayout)findViewById(R.id.linearLayout1);
        	 // Metered path: premium article and no active digital flag, which may be the result
        	 // of checkDate just expiring it. The bottom cover replaces the covered body until the
        	 // reader taps continue, and checkAccess asks the server for the remaining count.
        	 if(theArticle.premium == 1 &&  !digital.equalsIgnoreCase("1"))
        	 {
         	   findViewById(R.id.bottomCoverView).setVisibility(View.VISIBLE);
         	   
         	   // Placeholder counter text; LoaderCheckArticle overwrites tvLeft with the server's
         	   // count when the reader is registered.
         	   int artsLeft = 10;
         	   String leftArtsString = String.valueOf(artsLeft);
         	   if(!leftArtsString.equalsIgnoreCase(""))
         	   {
         		   tvLeft.setText("You have read "+leftArtsString+" of 10 free Journal+ articles this month\nSubscribe now for unlimited access");
         		 
         	   }
         	   else
         	   {
         		   tvLeft.setText("You have read "+artsLeft+" of 10 free Journal+ articles this month\nSubscribe now for unlimited access");
         	   }
         	   findViewById(R.id.coveredView).setVisibility(View.GONE);


         	   	
         	   	isOptionClick = true;
         	 	Button continueReadingBtn = (Button) findViewById(R.id.continueReadingBtn);
         	 	
                continueReadingBtn.setTypeface(semiboldFont);

         	 	continueReadingBtn.setOnClickListener(new View.OnClickListener() 
                {

                  @Override
                  public void onClick(View v) {
                	  // Continue swaps the cover for the full body and asks the server to record
                	  // the read through LoaderArticle.
                	  findViewById(R.id.bottomCoverView).setVisibility(View.GONE);
                	  findViewById(R.id.coveredView).setVisibility(View.VISIBLE);
                     scrollChecked = true;
                     new LoaderArticle().execute();
                
                  }
                  });
         	 	checkAccess();
         	 	
        	 }
        	 else
        	 {
        		 // Unrestricted path: the container is allowed to grow to its full content height
        		 // instead of keeping the height set in the layout.
        		 ViewGroup.LayoutParams params = showAllView.getLayoutParams();
   			     
        		 params.height =  android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
   	    		  showAllView.setLayoutParams(params);
        	 }
        	
        

              
           
            journal = (ImageView) findViewById(R.id.journal);
            // Badge image: premium 0 gets the free drawable, and any other value gets the premium
            // one.
            if(theArticle.premium == 0)
            {
         	   journal.setBackgroundResource(R.drawable.free);
            }
            else
            {
            	journal.setBackgroundResource(R.drawable.journalp);
            }

            
            titleView = (TextView) findViewById(R.id.prodtitle);
            bodyView = (WebView) findViewById(R.id.description);
            authorView = (TextView) findViewById(R.id.author);
            editionView = (TextView) findViewById(R.id.date);
            captionView = (TextView) findViewById(R.id.caption);
            headView = (TextView) findViewById(R.id.headText);

            circle = (ImageView) findViewById(R.id.counter);

            sv1 = (ScrollView) findViewById(R.id.sv1); 
            titleView.setTypeface(semiboldFont); 
            authorView.setTypeface(regularFont);
            editionView.setTypeface(regularFont);
            captionView.setTypeface(semiboldFont);
            headView.setTypeface(semiboldFont);
            sv1.setBackgroundResource(R.color.white98);

           
               authorView.setVisibility(View.VISIBLE);
           
			Integer.valueOf(prefs.getString("fontsize", "0"));
			
             pic = (ImageView) findViewById(R.id.pic);
             // A separate loader instance displays the main picture; both loaders are built with
             // the same arguments.
             ImageLoader picImageLoader = new ImageLoader(this,1);
        	 picImageLoader.DisplayImage(App.newsServer + "/WEBFILES/" + theArticle.image, pic);
        	 String caption = "";
 			 // adsoptions holds JSON strings; the caption comes from each entry whose assethexdata
 			 // occurs inside the article image path, and the last match wins. A malformed entry
 			 // throws JSONException, which jumps to the outer catch and skips the rest of setup.
 			 for(int i = 0; i < theArticle.adsoptions.size(); i++)
 			 {
 				 JSONObject currentObj;
 				 currentObj = new JSONObject(theArticle.adsoptions.get(i));
 				 String checkUrl = currentObj.getString("assethexdata");

 				 if(theArticle.image.contains(checkUrl))
 				 {
 					    caption = currentObj.getString("caption");
 				 } 
 			 } 
 			///Set Image Caption ///
			 
			 
			 
			 if(caption != null && !caption.equalsIgnoreCase(""))
		   		{
		   			captionView.setVisibility(View.VISIBLE);
		   			captionView.setText(caption);
		   		} 
		   		else
		   		{
		   			captionView.setVisibility(View.GONE);
		   		}
			 // Tapping the picture opens the gallery with one URL per adsoptions entry, each
			 // prefixed with the server's WEBFILES path, and the matching captions as two
			 // string-list extras.
			 pic.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
        			 	Intent intent = new Intent(SwipeNews.this,GalleryViewActivity.class);

                  		ArrayList<String> images2 = new ArrayList<String>();
                  		ArrayList<String> captions = new ArrayList<String>();
                  		
               		  for(int i = 0; i < theArticle.adsoptions.size(); i++)
         				 {
         					 try{
         						 	JSONObject currentObj;
         							currentObj = new JSONObject(theArticle.adsoptions.get(i));
         							String imageUrl = App.newsServer + "/WEBFILES/"+currentObj.getString("assethexdata");
         							
         							images2.add(imageUrl);
         							captions.add(currentObj.getString("caption"));
         							
         						} 
         						catch(Exception ex)
         						{
         							ex.printStackTrace();
         						} 
         				 } 
               		  
               		  intent.putStringArrayListExtra("images", images2);
               		  intent.putStringArrayListExtra("captions", captions);

                   	startActivity(intent);

                 }
                 
                 
                 });
			//  Set Image Caption Ends ///
			   
			   
            try
            {
	            titleView.setText(theArticle.title);
	            try
	            {
		            // cst is rendered as HTML, and LinkMovementMethod makes the links in it
		            // tappable; a null cst only logs and leaves the view unchanged.
		            headView.setText(Html.fromHtml(theArticle.cst));
		            headView.setMovementMethod(LinkMovementMethod.getInstance());
	            }
	            catch(NullPointerException npe)
	            {
	            	npe.printStackTrace();
	            }
	            authorView.setText("By "+theArticle.by);
	            
	           
	            // The stored date is parsed as yyyy-MM-dd in UTC and shown as "dd MMM yyyy"; if
	            // parsing fails, usedDate keeps its initial value, so the current date is
	            // displayed.
	            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
				Date usedDate = new Date();
				try {
					usedDate = format.parse(theArticle.date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	            String dateString = displayFormat.format(usedDate);
	            
	            editionView.setText(dateString);

			 sv1.setVisibility(ScrollView.VISIBLE);
             
             
             // Returning false leaves every touch to the ScrollView's own handling.
             sv1.setOnTouchListener(new View.OnTouchListener()
             {

                 @Override
                 public boolean onTouch(View view, MotionEvent event) {
                      return false;
             
                 }
           });
       
    			// JavaScript and DOM storage let embedded players and scripts in the body run
    			// inside the WebView.
    			bodyView.getSettings().setJavaScriptEnabled(true);
    			bodyView.getSettings().setDomStorageEnabled(true);
    			bodyView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    			bodyView.getSettings().setStandardFontFamily("OpenSans");
    			String cbn = theArticle.cbody;
    			
    			// embedded YouTube videos are resized to the screen and turned into a linked thumbnail
    			if(cbn.contains(" width=") && (cbn.contains("youtube") || cbn.contains("y.tube")) && cbn.contains(" height="))
    			{
    				int startCount = cbn.indexOf(" width=");
    				int endCount = cbn.indexOf(" height=");
    				
    				// The size pair is taken as a block only when " height=" starts between 38
    				// characters before and 62 characters after " width=". For example, width at
    				// index 100 and height at 113 gives the span 100 to 126, which covers '
    				// width="560" height="315"' exactly.
    				if(endCount >= startCount - 38 && endCount <= startCount + 62)
    				{
    					String sizeAttributes = cbn.substring(Math.min(startCount, endCount), Math.max(startCount + 12, endCount + 13));

    					DisplayMetrics dm = getResources().getDisplayMetrics();

    					int fullScreenWidth = dm.widthPixels;
    					float density = dm.density;
    			 
    					// Target width in density-independent pixels minus a 26 margin, and height
    					// at 0.56 of it. For example, 1080 px at density 3.0 gives 360, so scWid
    					// is 334 and scHig2 is (int) 187.04, which is 187.
    					int scWid = (int) (fullScreenWidth / density) - 26;
    					int scHig2 = (int) (scWid * 0.56);
    					cbn = cbn.replace(sizeAttributes, " width=\""+scWid+"\" height=\""+scHig2+"\"");
    					// Only the first iframe gets pointer-events:none, so taps pass through it
    					// to the page instead of starting the embedded player.
    					cbn = cbn.replaceFirst("<iframe ", "<iframe style=\"pointer-events:none;\"");
    				}
    				else
    				{
    					DisplayMetrics dm = getResources().getDisplayMetrics();

        				int fullScreenWidth = dm.widthPixels;
        				float density = dm.density;
        			 
        				int scWid = (int) (fullScreenWidth / density) - 26;
        				int scHig2 = (int) (scWid * 0.56);
        				// Fallback when the attributes are too far apart: only the exact text '
        				// width="560" height="315" ' is replaced, and any other sizes stay as they
        				// are.
        				cbn = cbn.replace(" width=\"560\" height=\"315\" ", " width=\""+scWid+"\" height=\""+scHig2+"\"");
        				cbn = cbn.replaceFirst("<iframe ", "<iframe style=\"pointer-events:none;\"");
    				}
    		
    				System.out.println("Article Body -- "+cbn);
    				if(cbn.contains("iframe"))
    				{
	    				// Only the first iframe is handled. The substring assumes a closing tag
	    				// follows; if none does, vidEnd is -1, substring throws, and the catch
	    				// below skips loading the body.
	    				int vidStart = cbn.indexOf("<iframe ");
	    				int vidEnd = cbn.indexOf("</iframe>");
	    				String appVidUrl = null;
	    				DisplayMetrics dm = getResources().getDisplayMetrics();
	
	    				int fullScreenWidth = dm.widthPixels;
	    				float density = dm.density;
	    			
	    				int scWid = (int) (fullScreenWidth / density) - 26;
	    				int scHig = (int) (scWid * 0.56);
	    			
	    				// Adding 9 takes the whole "</iframe>" closing tag into vid, so the
	    				// replacement removes the complete element.
	    				String vid = cbn.substring(vidStart, vidEnd + 9);
	    			
	    				if(vid.contains("www.youtube.com/embed/"))
	    				{
	    				    int startNo = vid.indexOf("www.youtube.com/embed/") + 22;
	    				    int endNo = startNo + 11;
	    				    appVidUrl = vid.substring(startNo, endNo);
	    				}   
	    				if(appVidUrl != null)
	    				{
	    					String outputTxt = "";
	    					if(appVidUrl != null)
	    					{
	    						// The iframe becomes a link to the watch page wrapping the video's
	    						// hqdefault thumbnail and a 60-pixel-wide play icon. The icon sits
	    						// at top scHig/2 and left scWid/2 - 30, so with scWid 334 and
	    						// scHig 187 it lands at 93 and 137, centred horizontally.
	    						outputTxt = "<a href=\"http://youtube.com/watch?v="+appVidUrl+"\" width=\""+scWid+"\" height='auto' style=\"display: block; position: relative; left: 0; top: 0;\" >"
	    								+"<img style=\"position: relative; top: 0; left: 0;\" width=\""+scWid+"\" height='auto'" + " src=\"http://img.youtube.com/vi/"+appVidUrl+"/hqdefault.jpg\" />"
	    								+"<img style=\"position: absolute; top:"+ (scHig/2) + "px; left:" + ((scWid/2) - 30) +"px;\" width=\"60\" height='45' src=\"https://www.agrinews.example/images/youtube_play.png\" /></a>";
	    					}
	    
	    					cbn = cbn.replace(vid,outputTxt);
	    				}
    				}
    			}
    			
    			
               
    			bodyView.setWebViewClient(new MyWebViewClient());
    			bodyView.setWebChromeClient(new WebChromeClient());
    			String newStyles = "<style>a{color:#d71e24;}</style>";
    			// A link colour style is prepended to the body. The base URL gives the loaded HTML
    			// that origin, so relative URLs and embedded scripts resolve against it.
    			bodyView.loadDataWithBaseURL("http://platform.twitter.com", newStyles+cbn, "text/html", "utf-8", null);
    			bodyView.setBackgroundColor(Color.TRANSPARENT);
     			
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            
          
        } catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
		 	 e.printStackTrace();
		}

    }
    /**
     * Compares the saved subscription end date with now. A past date downgrades digital to "0"
     * both in memory and in preferences, so the caller's metered branch applies; otherwise the
     * overlay is hidden. An unparseable date leaves usedDate at its creation time, which is
     * compared with a currentDate taken slightly later.
     */
    public void checkDate()
    {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date usedDate = new Date();
		try {
			usedDate = format.parse(enddate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Date currentDate = new Date();
		
	    if(currentDate.after(usedDate))
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
			editor.putString("digital", "0");
			digital = "0";
			editor.commit();
	
	    }
	    else
	    {
	    	whiteView.setVisibility(View.GONE);
	    }
    }
   
    /**
     * Starts the server check of this article's access when a network is reported; otherwise shows
     * an error dialog whose OK opens MainActivity.
     */
    public void checkAccess()
    {
    	if(isNetworkAvailable())
  	    {	
	  			new LoaderCheckArticle().execute();
  	    }
  	    else
  	    {
  		   new AlertDialog.Builder(SwipeNews.this)
  			 .setTitle("ERROR")
  	         .setMessage(
  	                             "No Internet Connection! Please turn on internet and try again!")
  	                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  	                         public void onClick(DialogInterface dialog, int which) { 
  	                        	 Intent intent = new Intent(SwipeNews.this, MainActivity.class);
  	                   		           SwipeNews.this.startActivity(intent);
  	                  		  
  	                              } })
  	                        .setIcon(android.R.drawable.ic_dialog_alert)
  	                        .show();
  	  
  	
  	       }
   }
    /**
     * Returns true whenever the system reports an active network; the connection state of that
     * network is not examined.
     */
    private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
	      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
		// bodyView is assigned only after setup reaches the WebView lookup, hence the null checks
		// here and in onResume and onDestroy.
		if(bodyView != null)
			bodyView.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A screen view is sent every time the activity comes to the front, not only on first
		// display.
		mTracker.setScreenName("News Article Page");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		if(bodyView != null)
			bodyView.onResume();
	}
    
	private class MyWebViewClient extends WebViewClient 
    {

    	   @Override
    	   public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	   {
    		System.out.println("WebView load - "+url);
    			
    		if(url.contains("http://") || url.contains("https://"))
    		{
	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	startActivity(browserIntent);
	    		return true;
    		}
    		
    	    return false;
    	   }
    	   
    	   @Override
    	   public void onLoadResource(WebView view, String url) 
    	   {
    	   }
	}
	
	

	/**
	 * Asks the server whether this reader may read this story. The JSON path is
	 * livestockapp[0].articleapi[0]; requireaccess "1" means access is still required. The task
	 * returns requireaccessarticlesleft as a string, or null on any failure.
	 */
	private class LoaderCheckArticle extends AsyncTask<String, Void, String> 
	{
	    InputStream ins;
	    Handler mHandler;

	 @Override
	 protected String doInBackground(String...params) {

		try {
			String result = "";
		    HttpClient client = new DefaultHttpClient();
		 	// Username, custid and prodid are concatenated into the query string as they are.
		 	HttpResponse resp= client.execute(new HttpGet(App.newsServer + "/api/apps/fj_checkarticle.php?username="+username+"&custid="+custid+"&storyid="+theArticle.prodid +"&signingMethod=2"));
		 	System.out.println(App.newsServer + "/api/apps/fj_checkarticle.php?username="+username+"&custid="+custid+"&storyid="+theArticle.prodid +"&signingMethod=2");
		 	InputStream ins = resp.getEntity().getContent();
		 	if (ins != null) {
		 	     System.out.println("IT WORKED");
		 	    BufferedReader reader  = new BufferedReader(new InputStreamReader(ins));
		 	    String line = "";
		 	    // The response is read line by line and joined without line breaks before JSON
		 	    // parsing.
		 	    while ((line = reader.readLine()) != null) { result += line; }
		 	    ins.close();
		 	    JSONObject resObj = new JSONObject(result);
		 	    JSONArray jArray = new JSONArray(resObj.getJSONArray("livestockapp").toString());
		 	   JSONObject ss = new JSONObject(jArray.getJSONObject(0).toString());
		 	   JSONArray articlearray = new JSONArray(ss.getJSONArray("articleapi").toString());
		 	   JSONObject details = new JSONObject(articlearray.getJSONObject(0).toString());
		 	   details.get("articleresponse").toString();
		 	   String articleLeft = details.get("requireaccessarticlesleft").toString();
		 	    if(details.get("requireaccess").toString().equalsIgnoreCase("1"))
		 	    {
		 	    	registered = false;
		 	    	
		 	    	
		 	    }
		 	    else
		 	    {
		 	    	// A value other than "1" counts as cleared access and sets registered and
		 	    	// requireAccess for onPostExecute.
		 	    	registered = true;
		 	    	requireAccess = "0";
		 	    	
		 	    	
		 	    }
		 	    checked = true;
		 	    return articleLeft;
		 	}
		 	else
		 	{
		 	    System.out.println("DID NOT WORK");
		 	}
		 	    
		 	}
		 catch(Exception ex)
		 {
		 	ex.printStackTrace();
		 }
		 	
		return null;
		
		}
		
	 @Override
	    protected void onPostExecute(String result) {
		 // registered may come from this task or from an earlier one if the request failed.
		 if(registered) {
			 	requireAccess = "0";
			 	whiteView.setVisibility(View.GONE);
			 	if(result != null && result.length() > 0)
				 {
			 		if(result != null && result.length() > 0)
					 {
					 	// Converts the server count into the figure shown: a result of "3" prints
					 	// 7. A non-numeric result throws NumberFormatException on the UI thread.
					 	int artLeft = 10 - Integer.valueOf(result);
						String leftArtsString = String.valueOf(artLeft);
		         	   if(!leftArtsString.equalsIgnoreCase(""))
		         	   {
		         		   tvLeft.setText("You have read "+artLeft+" of 10 free Journal+ articles this month\nSubscribe now for unlimited access");
		         		 
		         	   }
		         	   else
		         	   {
		         		   tvLeft.setText("You have read "+artLeft+" of 10 free Journal+ articles this month\nSubscribe now for unlimited access");
		         	   }
					 }
				 }
			 	
		 }
		 else
		 {
			 // When access is still required, outerLayout is shown and whiteView is hidden.
			 requireAccess = "1";
				 outerLayout.setVisibility(View.VISIBLE);
		 
				 whiteView.setVisibility(View.GONE);
		 }
		 
	 }
		}
	/**
	 * Posts the typed credentials as a UTF-8 form and, on a "success" loginresponse under
	 * livestockapp[0].loginapi[0], copies the account fields into the activity. The task always
	 * returns null; onPostExecute reacts only to registered.
	 */
	private class LoaderLogin extends AsyncTask<String, Void, String> 
	{
	    InputStream ins;
	    Handler mHandler;

		 @Override
		 protected String doInBackground(String...params) {

			try {
				String result = "";
			    HttpClient client = new DefaultHttpClient();
			    HttpPost loginPost = new HttpPost(App.newsServer + "/api/apps/lst_login.php");
			    List<NameValuePair> loginPairs = new ArrayList<NameValuePair>(3);
			    loginPairs.add(new BasicNameValuePair("username", username));
			    loginPairs.add(new BasicNameValuePair("password", password));
			    loginPairs.add(new BasicNameValuePair("signingMethod", "2"));
			    loginPost.setEntity(new UrlEncodedFormEntity(loginPairs, "UTF-8"));
			 	HttpResponse resp= client.execute(loginPost);
			 	System.out.println(App.newsServer + "/api/apps/lst_login.php?username="+username+"&signingMethod=2");
			 	InputStream ins = resp.getEntity().getContent();
			 	if (ins != null) {
			 	     System.out.println("IT WORKED");
			 	    BufferedReader reader  = new BufferedReader(new InputStreamReader(ins));
			 	    String line = "";
			 	    while ((line = reader.readLine()) != null) { result += line; }
			 	    ins.close();
			 	    JSONObject resObj = new JSONObject(result);
			 	    JSONArray jArray = new JSONArray(resObj.getJSONArray("livestockapp").toString());
			 	   JSONObject ss = new JSONObject(jArray.getJSONObject(0).toString());
			 	   JSONArray loginarray = new JSONArray(ss.getJSONArray("loginapi").toString());
			 	   JSONObject details = new JSONObject(loginarray.getJSONObject(0).toString());
			 	    if(details.get("loginresponse").toString().equalsIgnoreCase("success"))
			 	    {
			 	    	registered = true;
			 	    	custid = details.get("custid").toString();
			 			username = details.get("username").toString();
			 			fname = details.get("fname").toString();
			 			digital = details.get("isactivedigital").toString();
			 			if(details.has("accountenddate"))
			 			{
			 				enddate = details.get("accountenddate").toString();
			 				// Keeps only the first ten characters, the yyyy-MM-dd part that
			 				// checkDate parses, when the server adds a time.
			 				if(enddate.length() > 10)
			 				{
			 					enddate = enddate.substring(0,10);
			 				}
			 			}
			 	    }
			 	    
			 	    
			 	    
			 	}
			 	else
			 	{
			 	    System.out.println("DID NOT WORK");
			 	}
			 	    
			 	}
			 catch(Exception ex)
			 {
			 	ex.printStackTrace();
			 }
			 	
			return null;
			
			}
			
		 @Override
		    protected void onPostExecute(String result) {
			 
			 
			 // On success all account fields are persisted together, so the next article opened
			 // reads a logged-in state from preferences.
			 SharedPreferences.Editor editor = prefs.edit();
			 
			 if(registered) {
				editor.putString("fname", fname);
		   	   	editor.putString("user", username);
				editor.putString("password", password);
		   	   	editor.putString("custid", custid);
		   	   	editor.putString("digital", digital);
		   	   	editor.putString("enddate", enddate);
				editor.commit();
				 View view = SwipeNews.this.getCurrentFocus();
	             
	             if (view != null) {  
	                             InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	                             imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
	             } 
				 registered = true;
				 // Without an active digital flag, a logged-in reader goes through the server
				 // access check. With any other value, the body is unlocked at once and the read
				 // is recorded through LoaderArticle.
				 if(digital.equalsIgnoreCase("0"))
	        	 {
	        		 new LoaderCheckArticle().execute();
        			 premiumLayout.setVisibility(View.VISIBLE);
						
        			 outerLayout.setVisibility(View.GONE);
	        	
	        	 }
	        	 else
	        	 {
		        		 findViewById(R.id.bottomCoverView).setVisibility(View.GONE);
		    			 
	               	    findViewById(R.id.coveredView).setVisibility(View.VISIBLE);
		               	    scrollChecked = true;
		               	new LoaderArticle().execute();
		               	premiumLayout.setVisibility(View.GONE);
						outerLayout.setVisibility(View.GONE);
	            	 
	        	 }
					
				
			 	}
			 else
			 {
				 
				// On failure the dialog only closes when OK is tapped; the login form stays
				// visible for another try.
				new AlertDialog.Builder(SwipeNews.this)
				.setTitle("ERROR")
				.setMessage(
 	                             "Incorrect Login details! Please try again!")
 	                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		 	                         public void onClick(DialogInterface dialog, int which) { 
		 	                        	 
		 	                  		  
		 	                              } })
 	                        .setIcon(android.R.drawable.ic_dialog_alert)
 	                        .show();
			 }
			 
			 
		 }
		}
	/**
	 * Fetches the article endpoint for this reader and story, which refreshes registered and
	 * requireAccess from requireaccess. The task always returns null.
	 */
	private class LoaderArticle extends AsyncTask<String, Void, String> 
	{
	    InputStream ins;
	    Handler mHandler;

		 @Override
		 protected String doInBackground(String...params) {

			try {
				String result = "";
			    HttpClient client = new DefaultHttpClient();
			 	HttpResponse resp= client.execute(new HttpGet(App.newsServer + "/api/apps/lst_article.php?username="+username+"&custid="+custid+"&storyid="+theArticle.prodid +"&signingMethod=2"));
			 	InputStream ins = resp.getEntity().getContent();
			 	if (ins != null) {
			 	     System.out.println("IT WORKED");
			 	    BufferedReader reader  = new BufferedReader(new InputStreamReader(ins));
			 	    String line = "";
			 	    while ((line = reader.readLine()) != null) { result += line; }
			 	    ins.close();
			 	    JSONObject resObj = new JSONObject(result);
			 	    JSONArray jArray = new JSONArray(resObj.getJSONArray("livestockapp").toString());
			 	   JSONObject ss = new JSONObject(jArray.getJSONObject(0).toString());
			 	   JSONArray articlearray = new JSONArray(ss.getJSONArray("articleapi").toString());
			 	   JSONObject details = new JSONObject(articlearray.getJSONObject(0).toString());
			 	   details.get("articleresponse").toString();
			 	    if(details.get("requireaccess").toString().equalsIgnoreCase("1"))
			 	    {
			 	    	registered = false;
			 	    	requireAccess = "1";
			 	    	
			 	    	
			 	    }
			 	    else
			 	    {
			 	    	registered = true;
			 	    	requireAccess = "0";
			 	    	
			 	    	
			 	    	
			 	    }
			 	    
			 	    
			 	    
			 	}
			 	else
			 	{
			 	    System.out.println("DID NOT WORK");
			 	}
			 	    
			 	}
			 catch(Exception ex)
			 {
			 	ex.printStackTrace();
			 }
			 	
			return null;
			
			}
			
		 @Override
		    protected void onPostExecute(String result) {
			 // Only the "1" case is written to the "requireAccess" preference; a "0" leaves any
			 // earlier saved value in place.
			 if(requireAccess.equalsIgnoreCase("1"))
			 {
				 SharedPreferences.Editor editor = prefs.edit();
		   	   	 editor.putString("requireAccess", "1");
		   	   	
		   	   	
		           editor.commit();
			 }
			 
		 }
		}
	/**
	 * Posts the customer id and story id as a form to the save endpoint and keeps the raw response
	 * text in saveFin for onPostExecute.
	 */
	private class SaveArticle extends AsyncTask<String, Void, String> 
	{
	    InputStream ins;
	    Handler mHandler;

		 @Override
		 protected String doInBackground(String...params) {

			try {
				String result = "";
			      HttpClient client = new DefaultHttpClient();
			 	  // Builds a fresh request on each run and replaces the httppost field with it.
			 	  httppost = new HttpPost(App.newsServer + "/api/apps/savetoarticles.php");
					 
			 	   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					 nameValuePairs.add(new BasicNameValuePair("cid",custid));
					 nameValuePairs.add(new BasicNameValuePair("id",String.valueOf(theArticle.prodid)));
					
					 
					 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					 
					 HttpResponse response = client.execute(httppost);
					 InputStream ins = response.getEntity().getContent();
			 	if (ins != null) {
			 	     System.out.println("IT WORKED");
			 	    BufferedReader reader  = new BufferedReader(new InputStreamReader(ins));
			 	    String line = "";
			 	    while ((line = reader.readLine()) != null) { result += line; }
			 	    ins.close();
			 	    saveFin = result;
			 	    return null;
			 
			 	}
			 	else
			 	{
			 	    System.out.println("DID NOT WORK");
			 	}
			 	    
			 	}
			 catch(Exception ex)
			 {
			 	ex.printStackTrace();
			 }
			 	
			return null;
			
			}
			
		 @Override
		    protected void onPostExecute(String result) {
			
			 // Success means the body equals {"response":"1"} exactly, apart from letter case. Any
			 // other body, including a null saveFin after a failure, shows the failure toast.
			 if("{\"response\":\"1\"}".equalsIgnoreCase(saveFin))
			 {
				Toast.makeText(getApplicationContext(), "Article Saved!", Toast.LENGTH_LONG).show();
				
			 }
			 else
			 {
				Toast.makeText(getApplicationContext(), "Article could not be saved! Please check your internet connection", Toast.LENGTH_LONG).show();
				  
		
			 }
			 
			 
		 }
		}
	
	
	public void topButton(View view)
	{
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity in the task to the front and finishes the
		// activities above it, including this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(bodyView != null) {
			// Loading empty HTML replaces the article content when the activity is destroyed.
			bodyView.loadData("", "text/html", "utf-8");
		}
	}
}
