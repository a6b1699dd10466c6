package com.garravel.characters;

/** How the audio screens play their tracks: streamed by the player service. */
public enum PlayerType {
	STREAM
}
