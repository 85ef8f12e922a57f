/*
 * Shows the home screen and starts the news fetch as soon as it is created; five button handlers
 * each open one screen with no extras. HeadlinesLoader downloads a JSON feed from App.newsServer
 * on a background thread and turns each item into an Article. Back on the UI thread it appends the
 * articles to the articles list and their titles to the adapter in the same order. That shared
 * order lets a tapped row's position pick the matching Article, which goes to SwipeNews together
 * with the position as a string.
 */
package com.evdelor.android.ploughing2014;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: one button per screen and the news headlines.
 */
public class MainActivity extends Activity {

	/**
	 * Kept in step with headlines, so index i is the article whose title is on row i; only
	 * onPostExecute adds to it, and it does so on the UI thread.
	 */
	private final ArrayList<Article> articles = new ArrayList<Article>();
	private ArrayAdapter<String> headlines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		headlines = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.headlines);
		list.setAdapter(headlines);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, SwipeNews.class);
				intent.putExtra("singleArticle", "yes");
				// The Article travels as a parcelable extra, while the position is sent as a
				// string, not an int.
				intent.putExtra("article", articles.get(position));
				intent.putExtra("position", String.valueOf(position));
				startActivity(intent);
			}
		});
		new HeadlinesLoader().execute();
	}

	public void eventsPressed(View v) {
		startActivity(new Intent(this, NewEventsActivity.class));
	}

	public void planVisitPressed(View v) {
		startActivity(new Intent(this, PlanVisitActivity.class));
	}

	public void exhibitorsPressed(View v) {
		startActivity(new Intent(this, StandsList.class));
	}

	public void mapPressed(View v) {
		startActivity(new Intent(this, MapActivity.class));
	}

	public void contactPressed(View v) {
		startActivity(new Intent(this, ContactActivity.class));
	}

	/** Fetches the news feed off the UI thread and lists its titles. */
	private class HeadlinesLoader extends AsyncTask<String, Void, ArrayList<Article>> {

		@Override
		protected ArrayList<Article> doInBackground(String... params) {
			ArrayList<Article> result = new ArrayList<Article>();
			try {
				// Asks for rows 0 to 20 tagged Ploughing; the items are read from the first
				// element of "livestockapp", under "thagapi".
				HttpResponse resp = new DefaultHttpClient().execute(new HttpGet(App.newsServer
						+ "/api/apps/fj_thag.php?rowsfrom=0&rowsto=20&thag=Ploughing&signingMethod=2"));
				JSONObject resObj = new JSONObject(EntityUtils.toString(resp.getEntity(), "UTF-8"));
				JSONArray items = resObj.getJSONArray("livestockapp").getJSONObject(0).getJSONArray("thagapi");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					JSONArray pictures = item.getJSONArray("adsoptions");
					ArrayList<String> adsoptions = new ArrayList<String>();
					for (int j = 0; j < pictures.length(); j++)
						adsoptions.add(pictures.getJSONObject(j).toString());
					result.add(new Article(item.getString("title"), item.getString("by"), item.getInt("premium"),
							item.getString("cst"), item.getString("section"), item.getString("caption"),
							item.getString("image"), item.getString("thumbimage"), item.getString("cbody"),
							item.getString("date"), item.getInt("prodid"), adsoptions, item.getString("link")));
				}
			} catch (Exception ex) {
				// Any network or JSON error ends the loop, but the articles already parsed stay in
				// result; an error before the first item returns an empty list, so the screen
				// shows fewer headlines or none.
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Article> result) {
			// Both lists grow together and in the same order, which keeps row positions and
			// article indexes equal.
			articles.addAll(result);
			for (Article article : result)
				headlines.add(article.title);
		}
	}
}
