/*
 * Plays one sound resource at a time through MIDP media Players, keeping one Player and
 * VolumeControl slot per track index and releasing the previous track's player before starting
 * another. play throttles restarts to one per 250 ms and builds players only for .mid or .midi
 * files. It drives each player through realize and prefetch by spinning on its state, then sets
 * looping and starts it. enabled gates play, stopTrack and isStarted, and toggleEnabled replays
 * the remembered track and loop count when turned back on.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final
class SoundPlayer extends GameUtils {

	int playerCount;
	int currentTrack = -1;
	int loopCount;
	Vector
			pendingQueue = new Vector();
	Player[] players;
	private int volume = 0;
	private int playMode = -1;
	public boolean enabled = true;
	private static long lastPlayTime = 0L;

	private void releasePlayer( int i ) {
		// deallocate and close sit in separate try blocks so that a failing deallocate still lets
		// close run; nulling both slots makes the next play build a fresh player.
		if ( i >= 0 && i < playerCount && players[i] != null ) {
			try {
				players[i].deallocate();
			} catch ( Exception e ) {
			}
			try {
				players[i].close();
			} catch ( Exception e2 ) {
			}
			players[i] = null;
			volumeControls[i] = null;
		}
	}

	VolumeControl[] volumeControls;

	public final void play( int trackIndex, int loopCount ) {
		String s;
		if ( enabled && trackIndex >= 0 && trackIndex < playerCount ) {
			// A loop count of 0 becomes -1, which a Player treats as looping forever.
			if ( loopCount == 0 ) {
				loopCount = -1;
			}
			// lastPlayTime is static and is set only after a start succeeds, so calls within 250
			// ms of any start are dropped without recording the track.
			if ( System.currentTimeMillis() - lastPlayTime < 250L ) {
				return;
			}
			if ( playMode == 3 && isStarted() ) {
				return;
			}
			stopTrack( currentTrack );
			if ( currentTrack != trackIndex ) {
				releasePlayer( currentTrack );
			}
			SoundPlayer soundPlayer = this;
			InputStream stream = null;
			try {
				if ( trackIndex >= 0 && trackIndex < soundPlayer.playerCount && soundFiles[ trackIndex ] != null ) {
					if ( ( s = soundFiles[ trackIndex ].toLowerCase().substring( soundFiles[ trackIndex ].lastIndexOf( '.' ) + 1 ) ).compareTo( "mid" ) == 0 || s.compareTo( "midi" ) == 0 ) {
						soundPlayer.playMode = 1;
					}
					if ( soundPlayer.players[ trackIndex ] == null ) {
						String[] buffers = new String[]{ "x-wav", "midi", "mpeg", "amr", "gen" };
						String contentType = new StringBuffer().append( "audio/" ).append( buffers[ soundPlayer.playMode ] ).toString();
						stream = openResource( soundFiles[ trackIndex ] );
						switch ( soundPlayer.playMode ) {
							case 1:
								soundPlayer.players[ trackIndex ] = Manager.createPlayer( stream, contentType );
								break;
						}
					}
				}
			} catch ( Exception exception ) {
				// A player that could not be made leaves its stream open; it is closed here.
				try {
					if ( stream != null ) stream.close();
				} catch ( Exception e ) {
				}
			}
			int state = 0;
			try {
				state = players[ trackIndex ].getState();
			} catch ( Exception exception ) {
			}
			modeSwitch:
			switch ( playMode ) {
				case 0:
				case 1:
					// States 100 and 200 are UNREALIZED and REALIZED: the first is realized and
					// given the volume, then both go on to prefetch, which spins until PREFETCHED
					// (300); a failure abandons the wait.
					switch ( state ) {
						case 100:
							try {
								players[ trackIndex ].realize();
								while ( players[ trackIndex ].getState() != 200 ) {
									Thread.yield();
								}
							} catch ( Exception exception ) {
							}
							try {
								if ( volumeControls[ trackIndex ] == null ) {
									volumeControls[ trackIndex ] = (VolumeControl) players[ trackIndex ].getControl( "VolumeControl" );
								}
								volumeControls[ trackIndex ].setLevel( volume );
								break;
							} catch ( Exception exception ) {
								break;
							}
						case 200:
							break;
						default:
							// players in any other state are not prefetched
							break modeSwitch;
					}
					try {
						players[ trackIndex ].prefetch();
						while ( players[ trackIndex ].getState() != 300 ) {
							Thread.yield();
						}
						break;
					} catch ( Exception exception ) {
					}
				case 2:
				case 3:
				case 4:
			}
			try {
				if ( playMode != 4 ) {
					players[ trackIndex ].setLoopCount( loopCount );
				}
			} catch ( Exception exception ) {
			}
			switch ( playMode ) {
				case 1:
					try {
						players[ trackIndex ].setMediaTime( -1L );
						break;
					} catch ( Exception exception ) {
						break;
					}
				case 0:
				case 3:
				case 4:
				case 2:
			}
			try {
				players[ trackIndex ].start();
				Thread.yield();
				lastPlayTime = System.currentTimeMillis();
			} catch ( Exception exception ) {
			}
		}
		// Reached also when disabled or when the index is out of range, so toggleEnabled can later
		// replay this track with the converted loop count.
		currentTrack = trackIndex;
		this.loopCount = loopCount;
	}

	final void stopTrack( int i ) {
		try {
			if ( enabled && i >= 0 && i < playerCount && players[ i ] != null ) {
				players[ i ].stop();
				releasePlayer( i );
			}
		} catch ( Exception ex ) {
		}
	}

	public final void setVolume( int p ) {
		volume = p;
		// Clamped to 0..100, the VolumeControl level range; play also applies this level to
		// players it realizes later.
		if ( volume < 0 ) {
			volume = 0;
		}
		if ( volume > 100 ) {
			volume = 100;
		}
		if ( currentTrack >= 0 && currentTrack < playerCount && volumeControls[ currentTrack ] != null ) {
			try {
				volumeControls[ currentTrack ].setLevel( volume );
			} catch ( Exception e ) {
			}
		}
	}

	private boolean isStarted() {
		if ( !enabled ) {
			return false;
		}
		if ( currentTrack >= 0 && currentTrack < playerCount && players[ currentTrack ] != null ) {
			int state = 0;
			try {
				state = players[ currentTrack ].getState();
			} catch ( Exception e ) {
			}
			if ( state == 400 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void clearQueue() {
		stopTrack( currentTrack );
		pendingQueue.removeAllElements();
	}

	public final void toggleEnabled() {
		if ( enabled ) {
			// Stopping must happen while enabled is still true, since stopTrack does nothing when
			// disabled.
			stopTrack( currentTrack );
		}
		enabled = !enabled;
		if ( enabled ) {
			play( currentTrack, loopCount );
		}
	}

}
