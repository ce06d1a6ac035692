import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Trial limited by the number of launches. The count is kept in a single-record store and is
 * bumped once per passing start.
 */
public final class TrialOnLaunches {

	static final int LIMIT = 30;
	static final String RECORD = "trial_launches";

	private static int launches;

	/** Returns true, after showing a notice, once LIMIT launches have been used. */
	public static boolean expirationOnLaunches(MIDlet m) {
		// Reset first, so a missing or unreadable record counts as zero launches.
		launches = 0;
		try {
			DataInputStream in = GameUtils.readRecordStream(RECORD);
			if (in != null)
				launches = in.readInt();
		} catch (Exception e) {
		}
		if (launches >= LIMIT) {
			Form form = new Form("试玩结束");
			form.append("试玩次数已用完，试玩已结束。");
			Display.getDisplay(m).setCurrent(form);
			return true;
		}
		return false;
	}

	/** Counts the current launch. */
	public static void lshjavaCheckedExpiration() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Writes one more than the count last read by expirationOnLaunches, so that must run
			// first. Save failures are swallowed.
			out.writeInt(launches + 1);
			out.close();
			GameUtils.saveRecord(RECORD, bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
