/*
 * Shows the progress of a queued health-status import: a title, a percentage, a determinate or
 * indeterminate bar, an ETA, a speed and an "item of count" counter. The outer view binds its
 * widgets in onInflate and resets the labels in reloadData. getProgressListener hands out an inner
 * QueueProgress listener. That listener turns each onProgress callback into speeds and a
 * ProgressInfo snapshot, then posts a delayed redraw on the UI thread. The listener copies title
 * when it is created, so setObject(data, iAction) must run before getProgressListener for the new
 * title to appear.
 */
package com.pelnoro.media_unit.healthstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.interfaces.OnVisibilityChangeListeners;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.QueueProgressListener;
import com.pelnoro.shared.objects.ThreadEx;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class HealthSyncProgressView extends ObjectView<String> {
	
	
    /**
     * Upper bound for computed speeds in bytes per second (10 * 1024 * 1024 = 10485760);
     * onProgress clamps both item and queue speeds into the range MIN_SPEED to MAX_SPEED.
     */
    private static final long MAX_SPEED = 10 * 1024 * 1024;
    private static final long MIN_SPEED = 0;
	
	private TextView lblAction;
	
	private ProgressBar pbProgress;
	private ProgressBar pbIndeterminateProgress;
	private TextView lblEta;
	private TextView lblAvailableBytes;
	private TextView lblNumber;
	private TextView lblAvailablePercentage;
	
	/**
	 * Notified by setVisibility with the old and new visibility, but only when the value actually
	 * changes.
	 */
	public OnVisibilityChangeListeners OnVisibilityChangeListeners = new OnVisibilityChangeListeners();
	
	/**
	 * String resource shown as the action label; each QueueProgress copies it when created, so
	 * later changes do not reach listeners that already exist.
	 */
	public int title = R.string.HealthSyncing;

	public HealthSyncProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public HealthSyncProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HealthSyncProgressView(Context context) {
		super(context);
	}

	/**
	 * Must run before either reloadData, since both dereference the label and bar fields assigned
	 * here.
	 */
	@Override
	public void onInflate(Context context) {
		setContentView(R.layout.view_healthstatus_progress);
		
		lblNumber = (TextView) findViewById(R.id.lblNumber);
		lblAvailableBytes = (TextView) findViewById(R.id.lblAvailableBytes);
		lblAvailablePercentage = (TextView) findViewById(R.id.lblAvailablePercentage);
		lblAction = (TextView) findViewById(R.id.lblAction);
		lblEta = (TextView) findViewById(R.id.lblEta);
		pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
		pbIndeterminateProgress = (ProgressBar) findViewById(R.id.pbIndeterminateProgress);
		
		// The indeterminate drawable is passed through TiledClippedDrawable.createFrom with a
		// corner rect of the progressbar_corner_radius dimension, and the result becomes the bar's
		// indeterminate drawable.
		int radius = getResources().getDimensionPixelOffset(R.dimen.progressbar_corner_radius);
		Drawable d = getResources().getDrawable(R.drawable.indeterminate_horizontal);
		d = TiledClippedDrawable.createFrom(d, new TiledClippedDrawable.EquallyRoundCornerRect(radius));
		pbIndeterminateProgress.setIndeterminateDrawable(d);
		
		reloadData();
	}
	
	/**
	 * Stores the title resource first, then hands the data to the single-argument setObject;
	 * listeners created afterwards by getProgressListener use this title.
	 */
	public void setObject(String data, int iAction) {
		title = iAction;
		setObject(data);
	}

    @Override
    public void setVisibility(final int visibility)
    {
    	// Comparing with the current visibility keeps repeated calls, such as the GONE/VISIBLE
    	// calls on every redraw, from firing the listeners again.
    	final int oldVisibility = getVisibility();
    	if(oldVisibility != visibility) {
			super.setVisibility(visibility);
			OnVisibilityChangeListeners.onVisibilityChanged(oldVisibility, visibility);
		}
    }
	
	/**
	 * Each call returns a fresh listener whose start times and snapshot are empty, so timing and
	 * speed restart from its first onProgress.
	 */
	public QueueProgress getProgressListener() {
		return new QueueProgress(title, R.string.HealthStatusImportingCurrent, R.string.HealthStatusImportingTotals);
	}
	
	@Override
	protected void reloadData() {
		// A null object hides the view. Otherwise the title is set and the four text labels are
		// blanked, leaving the bars as they were.
		if (object == null) {
			setVisibility(View.GONE);
			return;
		}
		lblAction.setText(title);
		
		lblAvailablePercentage.setText(null);
		lblAvailableBytes.setText(null);
		lblNumber.setText(null);
		lblEta.setText(null);
	}
	
	/**
	 * Progress callback for one queue run; onProgress may come from any thread and only stores a
	 * snapshot, while drawing happens in its own reloadData on the UI thread.
	 */
	class QueueProgress implements QueueProgressListener  {
		/**
		 * Time of the first onProgress call carrying data; the whole-queue speed is measured from
		 * it.
		 */
		private Date downloadStarted;
		/**
		 * Start time of each item, keyed by its item number, stamped on the first callback seen
		 * for that number.
		 */
		private SparseArray<Date> downloadsStarted = new SparseArray<Date>();
		/**
		 * Latest snapshot, replaced whole on every accepted onProgress; it stays null until the
		 * first callback with nonzero sumAvailableBytes.
		 */
		private ProgressInfo progress;
		private int resIdTitle;
		/**
		 * Milliseconds between an onProgress call and the redraw it posts.
		 */
		private final int UPDATEDELAY = 50;
		private final static String TAG = "QueueProgress";
		
		QueueProgress(int resIdTitle, int resIdCurrent, int resIdTotals) {
			this.resIdTitle = resIdTitle;
			
		}
		
		/**
		 * Replays a final callback with number equal to count and available equal to total, at
		 * item and queue level, so either percentage branch computes 100; it then redraws at once
		 * as well as through the delayed post. Nothing happens if no progress arrived or count is
		 * 0.
		 */
		@Override
		/** 
		 * Called when the list has been processed
		 */
		public void onDone() {
			if(progress != null && progress.count > 0) {
				onProgress(progress.count, progress.count, progress.totalBytes, progress.totalBytes, progress.sumAvailableBytes, progress.sumTotalBytes);
				reloadData();
			}
		}
		
		/**
		 * Shadows the outer reloadData and draws from the progress snapshot; only reached once
		 * onProgress has stored one.
		 */
		private void reloadData() {
			if (object == null) {
				setVisibility(View.GONE);
				return;
			}
			setVisibility(View.VISIBLE);
			
			//Update title
			lblAction.setText(resIdTitle);
			
			String eta = null;
			int percentage = 0;
			
			// Three cases: queue totals known gives the whole-queue percentage, otherwise item
			// totals known gives the item percentage, otherwise the indeterminate bar is shown.
			if(progress.sumTotalBytes > 0) {
				// For example, 3,145,728 of 12,582,912 bytes gives 0.25 * 100 = 25.
				percentage = (int) ((double) progress.sumAvailableBytes / (double) progress.sumTotalBytes * 100);
				
				lblAvailablePercentage.setVisibility(View.VISIBLE);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					pbProgress.setProgress(percentage, true);
				else
					pbProgress.setProgress(percentage);
				pbProgress.setVisibility(View.VISIBLE);
				pbIndeterminateProgress.setVisibility(View.GONE);
				
				// eta_i is the estimated full duration at the average speed, and the remaining
				// time is that minus elapsed. For example, 60,000,000 bytes at 1,000,000 B/s gives
				// 60,000 ms; after 15,000 ms elapsed, 45,000 ms is formatted.
				long elapsed = new Date().getTime() - progress.sumStarted.getTime();
				// The cast to long truncates to whole seconds before multiplying by 1000, while
				// the item branch multiplies first and keeps milliseconds.
				long eta_i = (1000 * (long) ((double) progress.sumTotalBytes / (double) progress.sumSpeed));
				
				// No ETA is shown in the first 3 seconds or when the whole run is estimated at 10
				// seconds or less.
				if(elapsed > 1000 * 3 && eta_i > 1000 * 10) {
					eta = DateEx.getApproxDifferenceString(eta_i - elapsed);
				}
				
				//Update ETA
				if (!StringUtils.isEmpty(eta)) {
					lblEta.setVisibility(View.VISIBLE);
					lblEta.setText(getResources().getString(R.string.HealthProgressLeft, eta));
				} else {
					// INVISIBLE rather than GONE keeps the label's space, so the layout does not
					// shift as the ETA comes and goes.
					lblEta.setVisibility(View.INVISIBLE);
				}
				
				//Update available %
				lblAvailablePercentage.setText(getResources().getString(R.string.HealthProgressPercentage, percentage));
			} else if (progress.totalBytes > 0) {
				//Use file progress, as there is no progress of the whole queue
				percentage = (int) ((double) progress.availableBytes / (double) progress.totalBytes * 100);
				
				lblAvailablePercentage.setVisibility(View.VISIBLE);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					pbProgress.setProgress(percentage, true);
				else
					pbProgress.setProgress(percentage);
				pbProgress.setVisibility(View.VISIBLE);
				pbIndeterminateProgress.setVisibility(View.GONE);
				
				// Same ETA rule as the queue branch, but timed from this item's own start date and
				// speed.
				long elapsed = new Date().getTime() - progress.started.getTime();
				long eta_i = (long) (1000 * ((double) progress.totalBytes / (double) progress.speed));
				
				if(elapsed > 1000 * 3 && eta_i > 1000 * 10) {
					eta = DateEx.getApproxDifferenceString(eta_i - elapsed);
				}
				
				//Update ETA
				if (!StringUtils.isEmpty(eta)) {
					lblEta.setVisibility(View.VISIBLE);
					lblEta.setText(getResources().getString(R.string.HealthProgressLeft, eta));
				} else {
					lblEta.setVisibility(View.INVISIBLE);
				}
				
				//Update available %
				lblAvailablePercentage.setText(getResources().getString(R.string.HealthProgressPercentage, percentage));
			} else {
				//No progress available
				lblEta.setVisibility(View.INVISIBLE);
				// With no byte totals at all, percentage and ETA are hidden and the indeterminate
				// bar replaces the determinate one.
				lblAvailablePercentage.setVisibility(View.INVISIBLE);
				
				pbIndeterminateProgress.setVisibility(View.VISIBLE);
				pbProgress.setVisibility(View.GONE);
			}
			
			//Update available bytes
			lblAvailableBytes.setText(getResources().getString(R.string.HealthProgressSpeed, FileEx.formatFileSize(progress.speed, " ")));
			
			//Update number
			lblNumber.setText(getResources().getString(R.string.HealthProgressNumber, progress.number, progress.count));
		}
		
		/**
		 * Runs for every queue update; callbacks whose queue byte count is 0 are ignored entirely.
		 * The first start times are therefore stamped only once real data arrives.
		 */
		@Override
		public void onProgress(int count, int number, long availableBytes,
				long totalBytes, long sumAvailableBytes, long sumTotalBytes) 
		{
			if (sumAvailableBytes == 0)
				return;
			
			if (downloadStarted == null)
				downloadStarted = new Date();
			if (downloadsStarted.get(number) == null)
				downloadsStarted.put(number, new Date());
			
			// Item speed is bytes so far divided by seconds since the item started; 2,000,000
			// bytes after 4 s gives 500,000 B/s. On an item's first callback the elapsed time is
			// near zero, so the quotient can be huge or infinite and the clamp caps it at
			// MAX_SPEED.
			double dDownloadSpeed = ((double) availableBytes) / (((double) (new Date().getTime() - downloadsStarted.get(number).getTime())) / 1000.0);
			dDownloadSpeed = Math.min(MAX_SPEED, Math.max(MIN_SPEED, dDownloadSpeed));
			
			// Queue speed is computed the same way from the queue totals and the time of the first
			// accepted callback.
			double dSumDownloadSpeed = ((double) sumAvailableBytes) / (((double) (new Date().getTime() - downloadStarted.getTime())) / 1000.0);
			dSumDownloadSpeed = Math.min(MAX_SPEED, Math.max(MIN_SPEED, dSumDownloadSpeed));
			
			progress = new ProgressInfo(number, count, availableBytes, totalBytes, downloadsStarted.get(number), (long) dDownloadSpeed, sumAvailableBytes, sumTotalBytes, downloadStarted, (long) dSumDownloadSpeed);
			// The redraw is posted rather than run here, because this may be a worker thread; the
			// posted Runnable first removes other pending posts of itself.
			ThreadEx.runOnUIThread(reloadData, UPDATEDELAY);
		}
		
		/**
		 * Immutable-by-use snapshot pairing the current item's figures (number, bytes, start,
		 * speed) with the queue's (sum bytes, start, speed).
		 */
		private class ProgressInfo {
			int number;
			int count;
			
			long availableBytes;
			long sumAvailableBytes;
			long totalBytes;
			long sumTotalBytes;
			
			/**
			 * Bytes per second, already clamped to the MIN_SPEED to MAX_SPEED range.
			 */
			long speed;
			Date started;
			long sumSpeed;
			Date sumStarted;
			
			ProgressInfo(int number, int count, 
					long availableBytes, long totalBytes, 
					Date started, long speed,
					long sumAvailableBytes, long sumTotalBytes, 
					Date sumStarted, long sumSpeed)
			{
				this.count = count;
				this.speed = speed;
				this.number = number;
				this.started = started;
				this.totalBytes = totalBytes;
				this.sumTotalBytes = sumTotalBytes;
				this.availableBytes = availableBytes;
				this.sumAvailableBytes = sumAvailableBytes;
				this.sumStarted = sumStarted;
				this.sumSpeed = sumSpeed;
			}
		}
		
		/**
		 * Field sharing its name with the reloadData method; inside run, the call with parentheses
		 * resolves to the method and the argument to this Runnable.
		 */
		private Runnable reloadData = new Runnable() {
			
			@Override
			public void run() {
				ThreadEx.removeCallbacks(reloadData);
				reloadData();
			}
		};
	}
}
