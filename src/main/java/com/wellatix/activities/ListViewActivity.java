/*
 * Shows contacts as an endlessly scrolling list, grouped under letter headers, with a search bar;
 * it reads from a remote engine or the local database depending on the "Online" extra. onCreate
 * wires the listeners. The scroll, search and clear actions start ListViewLoader tasks, whose
 * pages go through handleListViewData into processForSections, which inserts a header whenever the
 * first letter of the last name changes. The listeners and loaders share the paging state
 * (currentPage, previousTotal, loading) and the search state (searchTerm, previousSearchTerm), and
 * a new search must reset them together. Tapping a person loads its details and then opens
 * DetailViewActivity.
 */
package com.wellatix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.R;
import com.wellatix.activities.adapter.ListViewSectionedAdapter;
import com.wellatix.database.ContactData;
import com.wellatix.interfaces.IContact;
import com.wellatix.interfaces.IListViewItem;
import com.wellatix.model.DetailPerson;
import com.wellatix.model.ListPerson;
import com.wellatix.model.ListSectionHeader;
import com.wellatix.rest.blocks.DetailPersonSuccesBlock;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.ListPersonSuccesBlock;

import java.text.Normalizer;
import java.util.ArrayList;

public class ListViewActivity extends BaseActivity {
	private ListView listView;
	private ImageView settingsButton;
	
	private EditText searchBar;
	/**
	 * Read in onCreate, in the text watcher and in the touch listener; each repeats the same mode
	 * switch to decide whether the clear icon is shown.
	 */
	private final String viewMode = "editing"; //set to "never" for no button, "always" for button, "editing" or "unlessEditing" for conditional button
	private final String viewSide = "right";  //set to "left" or "right" for button position
	
	private ListViewSectionedAdapter lvAdapter;
	private IContact contactAdapter; //for use with both local DB and remote rest engine
	private Bundle activityData;
	
	/**
	 * The next page is requested once no more than this many rows lie below the visible window.
	 * For example, with 20 rows loaded and rows 0–9 visible, 20 - 10 = 10 <= 0 + 15, so page 2 is
	 * requested at once.
	 */
	private int visibleThreshold = 15;
	/**
	 * The last page whose rows have arrived; loaders always request currentPage+1, so the first
	 * request is page 1.
	 */
	private int currentPage = 0;
	/**
	 * The adapter's item count, headers included, when the last page arrived; onScroll compares
	 * against it to tell that a requested page has been added.
	 */
	private int previousTotal = 0;
	/**
	 * True from the start of a page request until onScroll sees the list grow; it keeps onScroll
	 * from starting duplicate requests.
	 */
	private boolean loading = false;
	private int itemsPerPage = 20;
	/**
	 * Written by each page response, before that page is handled, so handleListViewData compares
	 * against the total reported with the page.
	 */
	private int totalNumberOfRecords = 0;
	private String searchTerm = "";
	/**
	 * The term of the last handled page; a different searchTerm marks the first page of a new
	 * search, which replaces the list.
	 */
	private String previousSearchTerm = "";
	private String initialSearchText = "";
	/**
	 * Both letters are fields, so a page that continues the previous page's letter gets no
	 * repeated header.
	 */
	private String firstCharacter = "";
	private String previousFirstCharacter = "";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		registerBaseActivityReceiver();
		
		// The same contactAdapter serves both list pages and background detail loads.
		activityData = getIntent().getExtras();
		if(activityData.getBoolean("Online")){
			contactAdapter = delegate.restEngine;
		} else {
			contactAdapter = ContactData.getInstance(this);
		}
		
		searchBar = (EditText) findViewById(R.id.editTextSearchBar);
		listView = (ListView) findViewById(R.id.ListView01);
		settingsButton = (ImageView) findViewById(R.id.imageSettingsListView);
		
		lvAdapter = new ListViewSectionedAdapter(this, new ArrayList<IListViewItem>());
		listView.setAdapter(lvAdapter);		
		
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// once here for all later uses.
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete_button); 
		deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());  

		Drawable clearDrawable  = null;
		// initialSearchText is "", so in "editing" mode the clear icon is hidden until text is typed.
		if (viewMode.equals("never")==true){clearDrawable = null;} 
		else if (viewMode.equals("always")==true){clearDrawable = deleteIcon;} 
		else if (viewMode.equals("editing")==true){
			if(initialSearchText.equals("")==true){clearDrawable = null;} 
			else{clearDrawable = deleteIcon;}
		} 
		else if (viewMode.equals("unlessEditing")==true){
			if(initialSearchText.equals("")==true){clearDrawable = deleteIcon;}
			else{clearDrawable = null;}
		} 
		// Index 0 of the compound drawables is the left one and index 2 the right one.
		Drawable leftDrawable = null;
		if(viewSide.equals("left")){leftDrawable = clearDrawable;} else leftDrawable = null;
		Drawable rightDrawable = null;
		if(viewSide.equals("right")){rightDrawable = clearDrawable;} else rightDrawable = null;
		searchBar.setCompoundDrawables(leftDrawable, null, rightDrawable, null);

		searchBar.addTextChangedListener(new TextWatcher(){
			// calls when text changed
			@Override
			public void afterTextChanged(Editable arg0) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Recomputed on every change; in "editing" mode, typing "a" shows the icon and
				// deleting back to "" hides it.
				Drawable clearDrawable = null;
				if (viewMode.equals("never")==true){clearDrawable = null;} 
				else if (viewMode.equals("always")==true){clearDrawable = deleteIcon;} 
				else if (viewMode.equals("editing")==true){
					if(searchBar.getText().toString().equals("")==true){clearDrawable = null;} 
					else{clearDrawable = deleteIcon;}
				} 
				else if (viewMode.equals("unlessEditing")==true){
					if(searchBar.getText().toString().equals("")==true){clearDrawable = deleteIcon;}
					else{clearDrawable = null;}
				}
				Drawable leftDrawable = null;
				if(viewSide.equals("left")){leftDrawable = clearDrawable;} else leftDrawable = null;
				Drawable rightDrawable = null;
				if(viewSide.equals("right")){rightDrawable = clearDrawable;} else rightDrawable = null;
				searchBar.setCompoundDrawables(leftDrawable, null, rightDrawable, null);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    // Only ListPerson rows react; taps on section headers are ignored.
		    if(parent.getItemAtPosition(position) instanceof ListPerson){
				String itemValue = ((ListPerson)parent.getItemAtPosition(position)).ListPersonGuid;
		    	//check if selected item is WellaTix contact
		    	if(itemValue.equals("0")){
		    		DetailPersonSuccesBlock succesBlock = new DetailPersonSuccesBlock();
		    		FailureBlock failureBlock = new FailureBlock();
		    		// This lookup runs on the calling thread through dbContacts rather than
		    		// contactAdapter, and the detail opens with Online false whatever the list's
		    		// source.
		    		dbContacts.detailsForPersonId(itemValue, succesBlock, failureBlock);
		    		
		    		//if no error show detail page
		    		if (succesBlock.responseCode == 200 && failureBlock.responseCode == 200 && failureBlock.description.isEmpty() ){
		    			startDetailActivity(succesBlock.detailPerson,false);
					} else {
						handleConnectionError(failureBlock.responseCode,failureBlock.response,failureBlock.description);
					}
		    	} else {
		    		// Every other person is fetched through contactAdapter off the UI thread.
		    		new DetailViewLoader().execute(itemValue);
		    	}
		    }
		  }
		});
		// Set a listener for touch in the search bar
		searchBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only reacts while an icon is shown on the configured side.
				if (searchBar.getCompoundDrawables()[viewSide.equals("left")?0:2] != null) {
					// The hit test accepts a lift inside the icon's strip. For example, on the
					// right with width 400, right padding 10 and icon width 40, any x above 350
					// counts.
					if (event.getAction() == MotionEvent.ACTION_UP && (viewSide.equals("left")? event.getX() < searchBar.getPaddingLeft() + deleteIcon.getIntrinsicWidth()
									: viewSide.equals("right")? event.getX() > searchBar.getWidth() - searchBar.getPaddingRight()
											- deleteIcon.getIntrinsicWidth():false)) {
						Drawable clearDrawable = null;
						if (viewMode.equals("never")==true){clearDrawable = null;} 
						else if (viewMode.equals("always")==true){clearDrawable = deleteIcon;} 
						else if (viewMode.equals("editing")==true){clearDrawable = null;} 
						else if (viewMode.equals("unlessEditing")==true){clearDrawable = deleteIcon;} 
						Drawable leftDrawable = null;
						if(viewSide.equals("left")){leftDrawable = clearDrawable;} else leftDrawable = null;
						Drawable rightDrawable = null;
						if(viewSide.equals("right")){rightDrawable = clearDrawable;} else rightDrawable = null;
						searchBar.setCompoundDrawables(leftDrawable, null, rightDrawable, null);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// Clearing resets the search and paging state and reloads page 1 of the
						// unfiltered list. Because the adapter is emptied, handleListViewData puts
						// the default entry back.
						searchBar.setText("");
						searchTerm = "";
						currentPage = 0;
						previousTotal = 0;
						lvAdapter.clear();
						new ListViewLoader().execute(currentPage+1);
						loading = true;
					}
				}
				// Returning false lets the EditText still handle the touch itself, such as focus
				// and cursor placement.
				return false;
			}

		});

		// Set a listener for the Soft Keyboard Input
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) v.getContext()	.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);

					// Length is counted before trimming, so "  a" passes the check but searches
					// for "a".
					if(searchBar.getText().length() >= 3){
						searchTerm = searchBar.getText().toString().trim();
						// check if is not same search as before
						if(!previousSearchTerm.equals(searchTerm)){
							// The list is not cleared here; handleListViewData clears it when the
							// first page of the new term arrives.
							progressDialog = ProgressDialog.show(ListViewActivity.this, "Contacten zoeken","Zoeken naar '"+searchTerm+"'");
							progressDialog.setIcon(R.drawable.wellatix_icon_warning_popup);
							currentPage = 0;
							new ListViewLoader().execute(currentPage+1);
							loading = true;
						}
						handled = true;
					} else if (searchBar.getText().length() < 3 && searchBar.getText().length() >= 1){
						Toast toast = Toast.makeText(getApplicationContext(), "Zoek criterium moet minimaal 3 karakters lang zijn!", Toast.LENGTH_LONG);  
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
						toast.show();
					}
				}
				return handled;
			}
		});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(delegate.hasWifiConnection()){
					Intent intent = new Intent(ListViewActivity.this, SettingsViewActivity.class);
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "Voor het wijzigen van instellingen is een Wi-Fi verbinding vereist.", Toast.LENGTH_LONG);  
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
					toast.show();
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Once the item count exceeds previousTotal, the pending page counts as arrived,
				// so loading is cleared and currentPage advances.
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
				// With an empty list, 0 - 0 <= 0 + 15 holds, so the first page is requested as
				// soon as onScroll is reported.
				if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					// Load the next page in the background
					new ListViewLoader().execute(currentPage+1);
					loading = true;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reread on every resume, not only in onCreate, and followed by notifyDataSetChanged so
		// the rows are redrawn with the current ids.
		lvAdapter.setLocalContactIds(dbContacts.allContactIds(), activityData.getBoolean("Online"));
		lvAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unRegisterBaseActivityReceiver();
	}
	
	/**
	 * The error details are not used; any failure dismisses a pending search dialog and restarts
	 * the login activity.
	 */
	private void handleConnectionError(int error, String resp, String description) {
		if (progressDialog != null) progressDialog.dismiss();
		restartLoginActivity();
	}

	/**
	 * Appends one loaded page. With no search term and nothing loaded, only the default WellaTix
	 * entry is shown. Pages stop being appended once the adapter holds totalNumberOfRecords
	 * people, not counting headers or, with no search term, the default entry; the first page of a
	 * new search term always replaces the list.
	 */
	public void handleListViewData(ArrayList<ListPerson> contactListItems) {
		if (searchTerm.isEmpty()) {
			if(contactListItems.isEmpty() && lvAdapter.getCount()==0){
				defaultListWithWellaTixContact();
			}
			// The default entry is counted as a person here, hence the -1. For example, with 45
			// records and 20 per page, after two pages the adapter holds 41 people, 40 != 45, so
			// page 3 is added; after it, 46 - 1 = 45 and later pages are ignored.
			if(!contactListItems.isEmpty() && lvAdapter.getItemCountWithoutSections() - 1 != totalNumberOfRecords) processForSections(contactListItems);
		} else if(!contactListItems.isEmpty() && (!previousSearchTerm.equals(searchTerm) || lvAdapter.getItemCountWithoutSections() != totalNumberOfRecords)){
			if(previousSearchTerm.equals(searchTerm)){
				processForSections(contactListItems);
			} else if (!previousSearchTerm.equals(searchTerm)) {
				// The old results are dropped and previousTotal is reset, so onScroll measures
				// growth from zero.
				if (progressDialog != null) progressDialog.dismiss();
				lvAdapter.clear();
				listView.smoothScrollToPosition(0);
				previousTotal = 0;
				processForSections(contactListItems);
			}
		} else {
			// An empty first page for a new term empties the list and shows a toast; empty pages
			// for the same term change nothing.
			if(!previousSearchTerm.equals(searchTerm)){
				previousTotal = 0;
				lvAdapter.clear();
				if (progressDialog != null) progressDialog.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), "Geen contacten gevonden met zoekcriterium '"+searchBar.getText().toString()+"'", Toast.LENGTH_LONG);  
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 400);
				toast.show();
			}
		}
		// Recording the term here makes later pages of the same search append to the list instead
		// of replacing it.
		previousSearchTerm = searchTerm;
		lvAdapter.notifyDataSetChanged();
	}

	public void defaultListWithWellaTixContact(){
		// Add the default WellaTix contact under its own section
		ListPerson wellatix = dbContacts.getDefaultWellaTixContact();
		lvAdapter.add(new ListSectionHeader("WellaTix"));
		lvAdapter.add(wellatix);
	}
	
	public void processForSections(ArrayList<ListPerson> dataSet){
		for (ListPerson c : dataSet) {
			// The section letter comes from the last name's first character. "Émile" gives "é",
			// which decomposes to "e" and becomes "E"; "'t Hooft" decomposes to "", so the header
			// stays the raw "'".
			firstCharacter = c.LastName.substring(0, 1).toLowerCase();
			if(!decomposeString(firstCharacter).isEmpty()){
				firstCharacter = decomposeString(firstCharacter).substring(0, 1).toUpperCase();
			}
			
			// The first person in an empty list always gets a header, even if
			// previousFirstCharacter matches a letter from an earlier list.
			if (lvAdapter.getCount() > 0){
				if (previousFirstCharacter.equals(firstCharacter)) {
					lvAdapter.add(c);
				} else {
					lvAdapter.add(new ListSectionHeader(firstCharacter));
					lvAdapter.add(c);
				}
			} else {
				// The first person of an unsearched list goes under the default WellaTix section.
				if(searchTerm.isEmpty()){
					defaultListWithWellaTixContact();
				}
				lvAdapter.add(new ListSectionHeader(firstCharacter));
				lvAdapter.add(c);
			}
			previousFirstCharacter = firstCharacter;
		}
	}

	public String decomposeString(String decomposable){
		// NFD splits accented letters into base plus combining mark, and the first replace drops
		// the mark as non-ASCII. The second drops any remaining non-letter, so digits and
		// punctuation yield "".
		return Normalizer.normalize(decomposable, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll("[^\\p{Alpha}]", "");
	}
	
	public  void startDetailActivity(DetailPerson selectedDetailPerson, boolean online){
		Intent intent = new Intent(ListViewActivity.this, DetailViewActivity.class);
		// The whole DetailPerson is passed, along with its Company and the source flag.
		intent.putExtra("DetailPerson", selectedDetailPerson);
		intent.putExtra("Company", selectedDetailPerson.Company);
		intent.putExtra("Online", online);
		startActivity(intent);
	}

	private class ListViewLoader extends AsyncTask<Integer, Void, ArrayList<ListPerson>> {
		private ListPersonSuccesBlock succesBlock;
		private FailureBlock failureBlock;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<ListPerson> doInBackground(Integer... params) {
			int page = params[0];
			succesBlock = new ListPersonSuccesBlock();
			failureBlock = new FailureBlock();
			// The call fills both blocks, and the results are read from them after it returns.
			contactAdapter.listPersonsForPage(page, itemsPerPage, searchTerm, succesBlock, failureBlock);
			totalNumberOfRecords = succesBlock.totalRecords;
			return succesBlock.listPersons;
		}

		@Override
		protected void onPostExecute(ArrayList<ListPerson> contactListItems) {
			// Success needs 200 in both blocks and an empty failure description; anything else
			// goes to handleConnectionError.
			if (succesBlock.responseCode == 200 && failureBlock.responseCode == 200 && failureBlock.description.isEmpty() ) {
				handleListViewData(contactListItems);
			} else {
				handleConnectionError(failureBlock.responseCode,failureBlock.response,failureBlock.description);
			}
		}
	}

	
	private class DetailViewLoader extends AsyncTask<String, Void, DetailPerson> {
		private DetailPersonSuccesBlock succesBlock;
		private FailureBlock failureBlock;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected DetailPerson doInBackground(String... params) {
			String listPersonGuid = params[0];
			succesBlock = new DetailPersonSuccesBlock();
			failureBlock = new FailureBlock();
			contactAdapter.detailsForPersonId(listPersonGuid, succesBlock, failureBlock);
			return succesBlock.detailPerson;
		}

		@Override
		protected void onPostExecute(DetailPerson detailPerson) {
			if (succesBlock.responseCode == 200 && failureBlock.responseCode == 200 && failureBlock.description.isEmpty() ){
				// A successful response with no detailPerson opens nothing.
				if (detailPerson != null) {
					startDetailActivity(detailPerson,activityData.getBoolean("Online"));
				}
			} else {
				handleConnectionError(failureBlock.responseCode,failureBlock.response,failureBlock.description);
			}
		}
	}
}
