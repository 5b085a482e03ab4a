/*
 * Mutable holder that pairs a theme's title string resource id with its up and down raw sound
 * resource ids; AcousticVarioManager builds one for each app theme.
 */
package com.torvovio.vario.acousticvario;

public class AcousticTheme {
	private int title = 0;
	private int upSound = 0;
	private int downSound = 0;
	
	public AcousticTheme(int title, int upSound, int downSound) {
		this.title = title;
		this.upSound = upSound;
		this.downSound = downSound;
	}
	
	public int getTitle() {
		return title;
	}
	
	public void setTitle(int title) {
		this.title = title;
	}
	
	public int getUpSound() {
		return upSound;
	}
	
	public void setUpSound(int upSound) {
		this.upSound = upSound;
	}
	
	public int getDownSound() {
		return downSound;
	}
	
	public void setDownSound(int downSound) {
		this.downSound = downSound;
	}
}
