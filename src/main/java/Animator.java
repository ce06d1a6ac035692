/**
 * Queues entries, each holding a mode, a row index into two parallel short tables and a per-tick
 * phase increment, and steps the head entry once per tick. tick adds stepIncrement to phase; each
 * time phase reaches the level table's threshold at pointIndex, pointIndex moves on, and after the
 * row's last point the mode decides between wrapping and moving to the next entry. currentValue
 * reads the envelope table at the same row and point. tick does nothing until activate is called,
 * and running past the last entry resets and stops the animator.
 */
public final
class Animator {

	static final short[][] zeroTable = new short[][]{
		{  0	},
	};
	static final short[][] fullTable = new short[][]{
		{ 1024	}
	} ;
	static final short[][] pairTable = new short[][]{
		{ 0, 1	}
	} ;
	static final short[][] rampTable = new short[][]{
		{ 1024, 2048	}
	} ;
	static final Animator EMPTY = new Animator( null, 1, zeroTable, fullTable, false, false );
	private AnimatorListener listener;
	private boolean notifyOnStep;
	private boolean notifyOnStart;
	public boolean stepped;
	public boolean looped;

	/**
	 * Sign-extends the low 22 bits: 0x200000 shifted left 10 becomes 0x80000000, and the
	 * arithmetic shift back gives -2097152.
	 */
	public static int signExtend22( int p ) {
		return p << 10 >> 10;
	}

	private boolean running;
	private int remainingTicks;
	private int currentMode;
	public int tableIndex;
	public int pointIndex;
	public int stepIncrement;
	int phase;
	private short[][] envTable;
	private short[][] levelTable;
	private int count;
	private int head;

	private int[] delays, modes, tableIndexes, pointIndexes, stepIncrements;

	public Animator( AnimatorListener listener, int capacity, short[][] envTable, short[][] levelTable, boolean notifyOnStep, boolean notifyOnStart ) {
		this.listener = listener;
		this.notifyOnStep = notifyOnStep;
		this.notifyOnStart = notifyOnStart;
		delays = new int[ capacity ];
		modes = new int[ capacity ];
		tableIndexes = new int[ capacity ];
		pointIndexes = new int[ capacity ];
		stepIncrements = new int[ capacity ];
		this.envTable = envTable;
		this.levelTable = levelTable;
		reset();
	}

	public final void tick() {
		if ( running ) {
			stepped = false;
			// A pending delay counts down first; when it reaches zero, a mode of -1 skips the
			// entry and any other mode restarts its point and phase.
			if ( remainingTicks > 0 ) {
				remainingTicks--;
				if ( remainingTicks == 0 ) {
					currentMode = modes[ head ];
					if ( currentMode != -1 ) {
						tableIndex = tableIndexes[ head ];
						pointIndex = pointIndexes[ head ];
						stepIncrement = stepIncrements[ head ];
						phase = 0;
						stepped = true;
					} else {
						head++;
						loadNext();
					}
				}
			} else {
				phase += stepIncrement;
				// With increment 100 and row {1024, 2048}, phase reaches 1100 on tick 11 and moves
				// to point 1; phase is not cleared, so it reaches 2100 on tick 21 at the last
				// point.
				if ( phase >= levelTable[ tableIndex ][ pointIndex ] ) {
					if ( pointIndex < levelTable[ tableIndex ].length - 1 ) {
						pointIndex++;
						stepped = true;
					} else {
						switch ( currentMode ) {
							case 1:
								pointIndex = 0;
								// Mode 1 wraps to point 0 and keeps the overshoot past the last
								// threshold. For example, phase 2100 past 2048 leaves 52.
								phase -= levelTable[ tableIndex ][ levelTable[ tableIndex ].length - 1 ];
								stepped = true;
								break;
							case 2:
								looped = true;
								head++;
								loadNext();
								break;
							default:
								head++;
								loadNext();
								break;
						}
					}
				}
			}
			if(stepped)
				if ( notifyOnStep && listener != null) {
					listener.onStep();
				}
		}
	}

	public final void start( int mode, int tableIndex, int stepIncrement ) {
		reset();
		enqueue( mode, tableIndex, stepIncrement );
	}

	public final void enqueue( int mode, int tableIndex, int stepIncrement ) {
		// count must stay below the constructor's capacity or the array store throws
		// ArrayIndexOutOfBoundsException; reset is what sets count back to zero.
		delays[ count ] = 0;
		modes[ count ] = mode;
		tableIndexes[ count ] = tableIndex;
		pointIndexes[ count ] = 0;
		stepIncrements[ count++ ] = stepIncrement;
		// Loads the new entry only when it is the sole one not yet consumed, so enqueuing behind
		// an active entry leaves that entry running.
		if ( head + 1 == count ) {
			loadNext();
		}
	}

	private void loadNext() {
		if ( head < count ) {
			remainingTicks = delays[ head ];
			currentMode = modes[ head ];
			tableIndex = tableIndexes[ head ];
			pointIndex = pointIndexes[ head ];
			stepIncrement = stepIncrements[ head ];
			phase = 0;
			stepped = true;
			if ( notifyOnStart && listener != null) {
				listener.onStart();
			}
		} else {
			reset();
		}
	}

	public final void activate() {
		running = true;
		looped = false;
	}

	public final void reset() {
		running = false;
		stepped = false;
		head = 0;
		count = 0;
		phase = 0;
	}

	public final short currentValue() {
		return envTable[ tableIndex ][ pointIndex ];
	}

}
