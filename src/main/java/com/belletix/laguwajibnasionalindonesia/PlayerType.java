package com.belletix.laguwajibnasionalindonesia;

/**
 * How the screens hand tracks to the player; they stream them.
 */
public enum PlayerType {
	STREAM
}
