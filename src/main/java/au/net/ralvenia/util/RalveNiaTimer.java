package au.net.ralvenia.util;

import android.app.Activity;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "ask me later" timers of the promotion prompts. The tasks run on a Timer thread and show
 * their prompt on the UI thread of the running activity; without one they do nothing.
 */
public class RalveNiaTimer {

	private static Timer timer;
	private static TimerTask newPromotionTask;
	private static TimerTask birthdayPromotionTask;
	private static final Map<Long, TimerTask> locationTargetedTasks = new HashMap<Long, TimerTask>();

	/**
	 * Shows the new-member prompt again after delay ms, replacing a pending one.
	 */
	public static synchronized void startNewPromotionTimer(long delay) {
		cancel(newPromotionTask);
		newPromotionTask = new PromptTask() {
			@Override
			void show(Activity activity) {
				Util.showNewUserPromotion(activity);
			}
		};
		getTimer().schedule(newPromotionTask, delay);
	}

	/**
	 * Shows the birthday prompt again after delay ms, replacing a pending one.
	 */
	public static synchronized void startBirthdayPromotion(long delay) {
		cancel(birthdayPromotionTask);
		birthdayPromotionTask = new PromptTask() {
			@Override
			void show(Activity activity) {
				Util.showBirthdayPromotion(activity);
			}
		};
		getTimer().schedule(birthdayPromotionTask, delay);
	}

	/**
	 * Cancels what is pending for the promotion serverId, then schedules task after delay ms. A
	 * null task only cancels.
	 */
	public static synchronized void startLocationTargetedTimer(long serverId, long delay, TimerTask task) {
		cancel(locationTargetedTasks.remove(serverId));
		if (task != null) {
			locationTargetedTasks.put(serverId, task);
			getTimer().schedule(task, delay);
		}
	}

	/**
	 * Cancels every pending prompt; later starts use a new Timer.
	 */
	public static synchronized void cancelTimers() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		newPromotionTask = null;
		birthdayPromotionTask = null;
		locationTargetedTasks.clear();
	}

	private static Timer getTimer() {
		if (timer == null) {
			timer = new Timer("RalveNiaTimer", true);
		}
		return timer;
	}

	private static void cancel(TimerTask task) {
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Runs show on the UI thread of the current activity. Failures are logged, so the Timer
	 * thread survives them.
	 */
	abstract static class PromptTask extends TimerTask {
		abstract void show(Activity activity);

		@Override
		public void run() {
			final Activity activity = RalveNiaActivity.getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						show(activity);
					} catch (Exception e) {
						Log.e(RalveNiaTimer.class.getName(), "Unable to show promotion prompt");
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Offers a location-targeted promotion with Util.showLocationTargetedPromotion.
	 */
	public static class LocationTargetedPromotionTask extends PromptTask {
		private final boolean isEntering;
		private final long serverId;
		private final String type;

		public LocationTargetedPromotionTask(boolean isEntering, long serverId, String type) {
			this.isEntering = isEntering;
			this.serverId = serverId;
			this.type = type;
		}

		@Override
		void show(Activity activity) {
			Util.showLocationTargetedPromotion(activity, type, serverId, isEntering);
		}
	}
}
