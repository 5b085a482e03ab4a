/*
 * Packs the arguments of one export into a single AsyncTask parameter; name and comments may be
 * null.
 */
package com.torvovio.vario.export;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class ExportParameters {
	public Context context;
	public Cursor cursor;
	public File output;
	public String name;
	public String comments;
	
	public ExportParameters(Context context, Cursor cursor, File output, String name, String comments){
		this.context = context;
		this.cursor = cursor;
		this.output = output;
		this.name = name;
		this.comments = comments;
	}
}
