/*
 * Adapts a flat list of section headers and persons for a ListView, inflating a header row or a
 * person row to match each item's kind. The adapter and its ArrayAdapter superclass share one
 * list, so removals made here change what the list shows. setLocalContactIds records which person
 * guids are stored locally; those guids drive each row's checkbox. When offline, guids that drop
 * out of that set are removed from the list, and any section headers left without people are
 * removed with them.
 */
package com.wellatix.activities.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.wellatix.R;
import com.wellatix.interfaces.IListViewItem;
import com.wellatix.model.ListPerson;
import com.wellatix.model.ListSectionHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListViewSectionedAdapter extends ArrayAdapter<IListViewItem> {
	
	/**
	 * Taken from the Activity, so the context passed in must be an Activity or the cast fails.
	 */
	private LayoutInflater inflater;	
	private ArrayList<IListViewItem> data;
	/**
	 * Guids of locally stored contacts. getView checks a row's checkbox when its guid is in this
	 * list.
	 */
	private ArrayList<String> contactIds;
	
	public ListViewSectionedAdapter(Context context, ArrayList<IListViewItem> listViewItem){
		super(context, 0, listViewItem);
		inflater = ((Activity)context).getLayoutInflater();
		// Same list object the superclass holds, so removals through data change the adapter's
		// contents.
		data = listViewItem;
		contactIds = new ArrayList<String>();
	}
	
	/**
	 * Counts only person rows. For example, 10 items that include 3 headers give 7.
	 */
	public int getItemCountWithoutSections(){
		int sections = 0;
		for (IListViewItem item : data) {
			if(item.isSectionHeader()){
				sections++;
			}			
		}		
		return data.size()-sections;		
	}

	/**
	 * Offline, guids in the old list but not in the new one are removed from the list. For
	 * example, old [a,b,c] and new [a,c] leave temp [b], so b's row is deleted. Online, the guid
	 * list is replaced and no rows are removed.
	 */
	public void setLocalContactIds(ArrayList<String> ids, boolean online){
		if(!online && contactIds != null){
			Collection<String> temp = new ArrayList<String>(contactIds);
	        temp.removeAll(ids);
	        if(!temp.isEmpty()){
	        	for (String s : temp) {
					deleteContact(s);
				} 
	        }
		}
		
		// The field now refers to the caller's list.
		contactIds = ids;
	}

	/**
	 * Every non-header item is cast to ListPerson, and each one whose guid matches is removed.
	 * Removal goes through the iterator so the loop can continue. Empty sections are swept
	 * afterwards.
	 */
	private void deleteContact(String id){
		Iterator<IListViewItem> iter = data.iterator();
		while(iter.hasNext()){
			IListViewItem item = iter.next();
			if(!item.isSectionHeader()){
				if(((ListPerson) item).ListPersonGuid.equals(id)) {
			        iter.remove(); 
			    }
			}			
		}
		deleteEmptySections();
	}

	/**
	 * Removes a header when it is the last item or is followed directly by another header. For
	 * example, [H1, H2, p] drops H1. A trailing [H1, H2] drops both, because after H1 goes, H2 is
	 * last.
	 */
	private void deleteEmptySections(){
		Iterator<IListViewItem> iter = data.iterator();
		while(iter.hasNext()){
			IListViewItem item = iter.next();
			if(item.isSectionHeader()){
				// indexOf finds the header's current position, which reflects any earlier removals
				// in this pass.
				int sectionHeaderIndex = data.indexOf(item);
				if((sectionHeaderIndex+1 == data.size() || data.get(sectionHeaderIndex+1).isSectionHeader())){
					iter.remove();
				}
			}
		}
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		final IListViewItem item = data.get(position);
		if(item != null) {
	        if(item.isSectionHeader()){
	        	final HeaderViewHolder listHeaderView;
            	// Recycled views can come from either row type, so the holder type in the tag is
            	// checked before reuse. A mismatched view is inflated again.
            	if(view == null || !(view.getTag() instanceof HeaderViewHolder)) {
            		view = inflater.inflate(R.layout.listview_header, null);
            		listHeaderView = new HeaderViewHolder();
            		listHeaderView.headerTitle = (TextView)view.findViewById(R.id.list_header_title);            		
            		view.setTag(listHeaderView);
            	}else{
            		listHeaderView = (HeaderViewHolder) view.getTag();
            	}
            	final ListSectionHeader header = (ListSectionHeader) item;
            	if(header != null){
            		if(listHeaderView.headerTitle != null) {
                		listHeaderView.headerTitle.setText(header.getSectionHeader());
                	}
            	}
	        }else{
	        	final ItemViewHolder listItemView;
            	if(view == null || !(view.getTag() instanceof ItemViewHolder)) {
            		view = inflater.inflate(R.layout.listview_row, null);
            		listItemView = new ItemViewHolder();
            		listItemView.name = (TextView)view.findViewById(R.id.toptext);
            		listItemView.companyName = (TextView)view.findViewById(R.id.bottomtext);            		
            		listItemView.isLocalContact = (CheckedTextView)view.findViewById(R.id.listCheckboxContactIsLocal);
            		view.setTag(listItemView);
            	}else{
            		listItemView = (ItemViewHolder) view.getTag();
            	}
            	final ListPerson person = (ListPerson) item;
            	if(person != null){
            		if(listItemView.name != null){
            			// With no first name or initials, only the bold last name shows. Otherwise
            			// the row shows bold last name, a comma, then the first name or initials.
            			if(person.getFirstNameOrInitials().isEmpty()){
            				listItemView.name.setText(Html.fromHtml("<b>" + person.LastName + "</b>"));
            			}else{
            				listItemView.name.setText(Html.fromHtml("<b>" + person.LastName + "</b>, " + person.getFirstNameOrInitials()));
            			}            		
	            	}
            		if(listItemView.companyName != null) {
	            		listItemView.companyName.setText(Html.fromHtml("<small>" + person.CompanyName + "</small>"));
	            	}
            		// The checked state is set on every bind, because a recycled row may still
            		// carry the previous person's state.
            		if((listItemView.isLocalContact != null) && (contactIds.contains(person.ListPersonGuid))){
            			listItemView.isLocalContact.setChecked(true);
            		}else{
            			listItemView.isLocalContact.setChecked(false);
            		}
            	}
	        }
		}			
		return view;
	}
	
	private static class HeaderViewHolder
    {
        TextView headerTitle;
    }
	
	private static class ItemViewHolder
    {
        TextView name;
        TextView companyName;
        CheckedTextView isLocalContact;
    }
}
