/*
 * Collects preview formats and remembers a default, so a caller can show the list and preselect
 * the default's index.
 */
package org.me.preview.camera;

import java.util.ArrayList;

public class SupportedSizes {
	
	public final ArrayList<PreviewFormat> mList = new ArrayList<PreviewFormat>();
	public PreviewFormat mDefault = null;
	
	public void add(final PreviewFormat aFormat) {
		mList.add(aFormat);
	}
	
	public void setDefault(final PreviewFormat aFormat) {
		mDefault = aFormat;
	}
	
	public ArrayList<PreviewFormat> getList() {
		return mList;
	}
	
	/**
	 * Matches by equals; with no match, including an empty list, it returns 0.
	 */
	public int getSelection() {
		int aPos = 0;
		for(PreviewFormat p : mList) {
			if(p.equals(mDefault)) {
				return aPos;
			} else {
				aPos++;
			}
		}
		return 0;
	}
}
