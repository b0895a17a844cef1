/*
 * Takes a screenshot into file by one of three routes chosen in go1: an Iadea system command, the
 * PLSystemAPI provider, or drawing the app's own views with TextureView frames and overlays
 * painted on top. The Iadea and view routes end in go2, which writes any captured bitmap as a PNG
 * and then calls onReadyPending. The provider routes call onReadyPending themselves, or fall back
 * to captureFromViews when the image is missing, incomplete or fails BitmapUtils.isValidNonBlack.
 * counter and partFiles hold the multipart state of the response route, and go() resets them
 * before each run.
 */
package com.pelnoro.media_unit.utils;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.enums.PLSystemIntentConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.views.PLBrowserStackView;
import com.pelnoro.media_unit.views.PLScreenView;
import com.pelnoro.shared.objects.BitmapEx;
import com.pelnoro.shared.objects.BitmapFactoryEx;
import com.pelnoro.shared.objects.BitmapUtils;
import com.pelnoro.shared.objects.DisplayEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.IadeaSystemCommand;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class ScreenCapture extends Job<ScreenCapture> {
	private static final String TAG = "ScreenCapture";

	/**
	 * The output path, used by every capture route, so it has to be set before go(); bitmap holds
	 * a view capture until go2 writes it out.
	 */
	public File file;
	public Bitmap bitmap;
	/**
	 * Part files received so far on the response route; they are sorted and merged once counter
	 * reaches the announced total.
	 */
	private List<File> partFiles = new ArrayList<>();
	private final List<View> overlays = new ArrayList<>();
	private int counter = 0;
	/**
	 * Static, so all ScreenCapture instances share one single-thread executor and their go2 and
	 * provider steps run one at a time.
	 */
	private static Executor screenCaptureExecutor ;

	@Override
	public void go() {
		// The same instance can be run again, so the multipart state is cleared here; wake locks
		// with wakeLockTimeout 10000 are set before Job's go runs.
		counter = 0;
		partFiles.clear();
		wakeLocks = true;
		wakeLockTimeout = 10000;
		super.go();
	}

	@Override
	protected Executor getExecutor(){
		if(screenCaptureExecutor == null){
			screenCaptureExecutor = ExecutorsEx.newSingleThreadExecutor();
		}

		return screenCaptureExecutor;
	}

	/**
	 * Depth-first walk that collects visible TextureViews. Invisible subtrees are skipped,
	 * children tagged "splashHidden" are pruned along with their descendants, and a TextureView is
	 * treated as a leaf whose children are not searched.
	 */
	public List<TextureView> getAllTextureViews(View _view) {
		List<TextureView> textureViews = new ArrayList<>();
		if(_view.getVisibility() == View.VISIBLE) {
			if (_view instanceof TextureView) {
				textureViews.add((TextureView) _view);
			} else if (_view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) _view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View view = vg.getChildAt(i);
					if (view.getVisibility() == View.VISIBLE && !"splashHidden".equals(view.getTag())) {
						textureViews.addAll(getAllTextureViews(view));
					}
				}
			}
		}

		return textureViews;
	}

	/**
	 * The same walk for WebViews, without the splashHidden exclusion.
	 */
	public List<WebView> getAllWebViews(View _view) {
		List<WebView> webViews = new ArrayList<>();
		if(_view.getVisibility() == View.VISIBLE) {
			if (_view instanceof WebView) {
				webViews.add((WebView) _view);
			} else if (_view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) _view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View view = vg.getChildAt(i);
					if (view.getVisibility() == View.VISIBLE) {
						webViews.addAll(getAllWebViews(view));
					}
				}
			}
		}

		return webViews;
	}

	/**
	 * Captures ActivityMain, or PLScreenView when that gives null, then paints the frames of
	 * visible TextureViews and the registered overlays onto that bitmap. An exception or
	 * OutOfMemoryError yields null, which go2 treats as nothing to write.
	 */
	private Bitmap getBitmap() {
		try {
			Bitmap bitmap = DisplayEx.capture(ActivityMain.getInstance());
			if(bitmap == null) {
				bitmap = DisplayEx.capture(PLScreenView.getInstance());
			}
			if(bitmap != null) {
				// get TextureViews
				List<TextureView> textureViews = getAllTextureViews(PLScreenView.getInstance());
				// peekInstance is checked first, so a browser stack that hasn't been set up is
				// skipped, and its TextureViews are searched only while it is visible.
				if (PLBrowserStackView.peekInstance() != null && PLBrowserStackView.getInstance().getVisibility() == View.VISIBLE) {
					textureViews.addAll(getAllTextureViews(PLBrowserStackView.getInstance()));
				}

				Log.d(TAG, "Found " + ListsEx.size(textureViews) + " texture views");

				if(!ListsEx.isEmpty(textureViews)) {
					try {
						Canvas canvas = new Canvas(bitmap);
						Bitmap textureBitmap;
						for (TextureView textureView : textureViews) {
							Rect rect = new Rect();
							textureView.getGlobalVisibleRect(rect);
							// Taken at the view's whole on-screen size (its own and its parents'
							// scale) and drawn at its window position, clipped to the visible rect.
							int[] location = new int[2];
							textureView.getLocationInWindow(location);
							float scaleX = 1, scaleY = 1;
							// Multiplies the scale of the view and of each View ancestor; e.g. a
							// 400x300 view at scale 0.5 inside a parent at 2.0 is read as 400x300,
							// and the same view at 0.5 alone as 200x150.
							for (View v = textureView; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
								scaleX *= v.getScaleX();
								scaleY *= v.getScaleY();
							}
							textureBitmap = textureView.getBitmap(Math.round(textureView.getWidth() * scaleX), Math.round(textureView.getHeight() * scaleY));
							if (textureBitmap != null) {
								// Blank frames are skipped so they don't paint over the base
								// capture; the frame is recycled either way.
								if (!BitmapUtils.isEmpty(textureBitmap)) {
									canvas.save();
									canvas.clipRect(rect);
									canvas.drawBitmap(textureBitmap, location[0], location[1], null);
									canvas.restore();
								}
								textureBitmap.recycle();
							}
						}
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}

				// add overlays
				if(!ListsEx.isEmpty(overlays)) {
					// Each overlay is drawn from its drawing cache at the top-left of its visible
					// rect. Null and invisible overlays are skipped, and a failure on one overlay
					// doesn't stop the rest.
					for (View view : overlays) {
						if (view != null) {
							try {
								if (view.getVisibility() == View.VISIBLE) {
									view.setDrawingCacheEnabled(true);
									Canvas canvas = new Canvas(bitmap);
									Rect rect = new Rect();
									view.getGlobalVisibleRect(rect);
									canvas.drawBitmap(view.getDrawingCache(), rect.left, rect.top, null);
									view.setDrawingCacheEnabled(false);
								}
							}catch (Exception ignore){}
						}
					}
				}
			}

			return bitmap;
		}catch (OutOfMemoryError | Exception outOfMemoryError){
			outOfMemoryError.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs on the capture executor. With a null bitmap nothing is written, but onReadyPending is
	 * still called.
	 */
	protected void go2(){
		if (bitmap != null){
			BitmapEx.writeToFile(bitmap, file, Bitmap.CompressFormat.PNG);
			bitmap.recycle();
			bitmap = null;
		}
		onReadyPending();
	}

	@Override
	protected void go1() {
		// Iadea units write the screenshot straight into file by system command, after which go2
		// completes the job.
		if (UnitTypeConstants.isIadea()){
			IadeaSystemCommand.screenshot(file);
			getExecutor().execute(this::go2);
		}else if(PLSystemAPI.isAvailable()) {
			ThreadEx.runOnUIThread(()->{
				// While PLDpmsService is active, add(false, 15000) is called and the provider
				// capture is delayed by 2000; otherwise it starts at once on the capture executor.
				if(PLDpmsService.getInstance().isActive()){
					PLDpmsService.getInstance().add(false, 15000);
					ThreadEx.runOnExecutor(getExecutor(), this::captureFromProvider, 2000);
				}else {
					ThreadEx.runOnExecutor(getExecutor(), this::captureFromProvider);
				}
			});
		}else {
			// Without the system API the screenshot is drawn from the app's own views, and that
			// runs on the UI thread.
			ThreadEx.runOnUIThread(this::captureFromViews);
		}
	}

	protected void captureFromViews(){
		bitmap = getBitmap();
		getExecutor().execute(this::go2);
	}

	// sends a SysRq key press from a background thread
	protected void sendSysRqKey(){
		ThreadEx.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// sendKeyDownUpSync waits for the key event to be handled, which is why it is kept
				// off the calling thread.
				Instrumentation bot = new Instrumentation();
				bot.sendKeyDownUpSync(KeyEvent.KEYCODE_SYSRQ);
			}
		});
	}

	protected void captureFromProvider(){
		// With external screenshot storage the provider writes file itself and this thread polls
		// for it; otherwise the image comes back in intent responses, handled on a new
		// single-thread executor created on each call.
		if(PLStorage.isExternalScreenshotStorage()) {
			getFromProviderWithExternalStorage();
		} else {
			ThreadEx.runOnExecutor(ExecutorsEx.newSingleThreadExecutor(), this::getFromProviderWithResponse);
		}
	}

	/**
	 * Each response carries one part, written as file_0001, file_0002 and so on; once counter
	 * reaches totalPartCount the parts are joined in name order into file. Missing extras, an
	 * exception or an invalid image fall back to captureFromViews.
	 */
	private void getFromProviderWithResponse() {
		Intent intent = PLSystemAPI.getIntent(PLSystemIntentConstants.GET_SCREENSHOT_WITH_RESPONSE);
		PLSystemAPI.sendIntentWithResponse(intent, data -> {
			if (data != null && data.hasExtra("imageData")
					&& data.hasExtra("index")
					&& data.hasExtra("totalPartCount")
					&& data.hasExtra("multipart")
					&& data.hasExtra("fileSize")) {

				// counter counts responses, not part indices, so the join starts once as many
				// responses as totalPartCount have arrived; e.g. three parts with indices 0, 1 and
				// 2 bring counter to 3.
				counter++;
				try {
					// index is zero-based
					int currentPart = data.getIntExtra("index",0) + 1;
					int totalParts = data.getIntExtra("totalPartCount",0);
					int totalFileSize = data.getIntExtra("fileSize", 0);

					DebugLog.d(TAG, String.format("got byte array parcel nr %s with part %s/%s", counter, currentPart, totalParts));

					byte[] imageData = data.getByteArrayExtra("imageData");

					// Zero padding to four digits makes name order match part order up to 9999
					// parts: file_0002 sorts before file_0010, which unpadded numbers would not.
					String partFileName = String.format(Locale.getDefault(),"%s_%04d", this.file.getAbsolutePath(), currentPart);
					File partFile = new File(partFileName);
					partFiles.add(partFile);
					FileEx.writeBytes(partFile, imageData);

					DebugLog.d(TAG, String.format("got part count %s/%s",counter,totalParts));

					// A totalPartCount of 0 never starts the join.
					if(totalParts > 0 && counter == totalParts) {
						DebugLog.d(TAG, "got final byte array");

						// 构建完整file
						Collections.sort(partFiles, new Comparator<File>() {
							@Override
							public int compare(File f1, File f2) {
								return f1.getName().compareTo(f2.getName());
							}
						});

						// The sorted parts are appended onto file one by one, and each part is
						// deleted once copied.
						for (File part : partFiles) {
							DebugLog.d(TAG, "Appending part " + part.getName());
							byte[] bytes = FileEx.readFileToByteArray(part);
							FileEx.appendBytes(file, bytes);
							FileEx.deleteFile(part);
						}

						// 验证最终文件大小
						if (file.length() != totalFileSize) {
							Log.e(TAG, String.format("File size mismatch! Expected %s, got %s", totalFileSize, file.length()));
							// A size mismatch falls back to capturing the views.
							FileEx.deleteFile(file);
							ThreadEx.runOnUIThread(()-> captureFromViews());
						} else {
							// 验证内容
							if(BitmapUtils.isValidNonBlack(file)){
								Log.d(TAG, "Screenshot received and verified successfully!");
								onReadyPending();
							}else {
								Log.d(TAG, "Non valid image or not all parts received " + currentPart + "/" + totalParts);
								// fall back to capturing the views
								ThreadEx.runOnUIThread(()-> captureFromViews());
							}
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "Failed receiving image:  " + Log.getStackTraceString(e));

					ThreadEx.runOnUIThread(()-> captureFromViews());
				}
			}else{
				Log.e(TAG, "Missing data in broadcast response!");

				// fall back to capturing the views
				ThreadEx.runOnUIThread(()-> captureFromViews());
			}
		}, 60000, 0);
	}


	/**
	 * Asks the system provider to write the screenshot to file's path, then polls once a second
	 * for up to 15000 ms until the file is a valid non-black image, and sleeps one more second
	 * after the loop.
	 */
	private void getFromProviderWithExternalStorage() {
		Intent intent = PLSystemBaseAPI.getIntent(PLSystemIntentConstants.GET_SCREENSHOT);
		intent.putExtra("path", file.getAbsolutePath());
		PLSystemAPI.sendIntent(intent);

		Log.d(TAG, file.getAbsolutePath());
		int timeout = 15000;
		// A do-while, so at least one sleep of 1000 happens; starting from 15000, the budget
		// reaches 0 after 15 passes.
		do {
			SystemClock.sleep(1000);
			timeout -= 1000;
		}while (!BitmapUtils.isValidNonBlack(file) && timeout > 0);
		SystemClock.sleep(1000);

		if (!BitmapUtils.isValidNonBlack(file)) {
			// get screen from ui
			ThreadEx.runOnUIThread(this::captureFromViews);
		}else {
			// On a PPHD_511 in portrait mode the image is cropped to a centered strip
			// height*height/width wide; e.g. 1920x1080 gives floor(1080/1920*1080)=607, starting
			// at x=floor((1920-607)/2)=656. A null crop leaves the file as the provider wrote it.
			if (UnitTypeConstants.getUnitTypeFromSystemProvider() == UnitTypeConstants.PPHD_511 && PLResponse.getInstance() != null && PLResponse.getInstance().isPortrait()){
				Bitmap bitmap = BitmapFactoryEx.decodeFile(file);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				int headerWidth = (int) Math.floor((float) height / width * height);

				Bitmap croppedImageBitmap = BitmapEx.cropImage(bitmap, (int) Math.floor((width - headerWidth) / 2d),0, headerWidth, height);

				if (croppedImageBitmap != null) {
					BitmapUtils.saveBitmap(file, croppedImageBitmap);
				}
			}

			onReadyPending();
		}
	}

	/**
	 * Overlays pile up across runs because go() doesn't clear them, and they are drawn only on the
	 * view-capture route.
	 */
	public void addOverlay(View view){
		overlays.add(view);
	}
}
