/*
 * The zero-based position of the exported row and the total row count.
 */
package com.torvovio.vario.export;

public class ExportProgress {
	public int current;
	public int total;
	
	public ExportProgress(int current, int total){
		this.current = current;
		this.total = total;
	}
}
