/*
 * Joins several child adapters into one list, each registered under a section key with a
 * selectable flag. Every position-based call walks the sections in insertion order, subtracting
 * each section's count until the position falls inside one, and then delegates using that local
 * position. View types are offset per section so that children never share recycled views.
 */
package com.apps.foundry.tempo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * LinkedHashMap keeps the sections in the order they were added, and that order fixes their
	 * order in the list.
	 */
	public final Map<String,Adapter> _sections = new LinkedHashMap<String,Adapter>();
	public final List<Boolean> _selectables = new ArrayList<Boolean>();
	
  	public SeparatedListAdapter(Context context) { 
  	} 
	
  	public void addSection(String section, Adapter adapter, Boolean isSelectable) { 
  		_sections.put(section, adapter);
  		_selectables.add(isSelectable);
  	} 

  	@Override
	public Object getItem(int position) { 
  		for(Object section : this._sections.keySet()) { 
  			Adapter adapter = _sections.get(section); 
  			int size = adapter.getCount(); 

  			if(position < size) return adapter.getItem(position); 

  			position -= size; 
  		} 
  		
  		return null; 
  	} 

  	@Override
	public int getCount() { 
  		int total = 0; 
  		
  		for(Adapter adapter : this._sections.values()) {
  			total += adapter.getCount();
  		}
  		
  		return total; 
  	}

  	@Override
	public int getViewTypeCount() { 
  		// Starting at 1 leaves type 0 unused by any section and matches the offsets from
  		// getItemViewType.
  		int total = 1; 
  		
  		for(Adapter adapter : this._sections.values()) {
  			total += adapter.getViewTypeCount(); 
  		}
  		
  		return total; 
  	} 
  	
  	@Override
	public int getItemViewType(int position) { 
  		// Starts at 1 and adds each earlier section's type count. With a first section of 3 items
  		// and 2 types and a second section of 1 type, position 4 becomes local position 1 in the
  		// second section and type 1+2+0 = 3.
  		int type = 1; 
  		
  		for(Object section : this._sections.keySet()) { 
  			Adapter adapter = _sections.get(section); 
  			int size = adapter.getCount(); 
  			
  			if(position < size) return type + adapter.getItemViewType(position); 
  			position -= size; 
  			type += adapter.getViewTypeCount(); 
  		} 
  		
  		// A position past the end of every section gives -1.
  		return -1; 
  	} 

  	@Override
	public boolean areAllItemsEnabled() { 
  		// Returning false makes the list ask isEnabled for each row.
  		return false;
  	}
  	
  	@Override
	public boolean isEnabled(int position) { 
  		boolean isSelectable = true;
  		
  		// An out-of-range lookup, such as for the -1 type, is caught and the row is treated as
  		// selectable.
  		try {
  			isSelectable = _selectables.get(getItemViewType(position) -1);
  		} catch(Exception e) {
  			isSelectable = true;
  		}
  		
  		return isSelectable; 
  	} 

  	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
  	{ 
  		for(Object section : this._sections.keySet()) { 
  			Adapter adapter = _sections.get(section); 
  			int size = adapter.getCount(); 
  			
  			if(position < size) return adapter.getView(position, convertView, parent); 
  			position -= size; 
  		} 
  		
  		return null; 
  	} 
  	
  	@Override
	public long getItemId(int position) { 
  		// Ids are flat positions, so a row's id changes when sections before it grow or shrink.
  		return position; 
  	} 
}
