package ru.mw.maps;

import android.content.Context;

import org.osmdroid.DefaultResourceProxyImpl;

/**
 * osmdroid's strings and bitmaps for the OSM screen, as osmdroid's own defaults provide them.
 */
public class ResProxy extends DefaultResourceProxyImpl 
{
	public ResProxy(Context context) 
	{
		super(context);
	}
}
