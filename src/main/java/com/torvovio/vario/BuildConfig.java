package com.torvovio.vario;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
