/*
 * Lists the saved JPG photos and MP4 videos from two app folders, newest first, in two grids that
 * a switch toggles between, and sends the chosen files to other apps. Tapping photos adds them to
 * or removes them from filesToShare, while tapping a video stores it in videoSource and opens the
 * app picker dialog. The picker calls back onAppSelected, which chooses between viewing, Dropbox,
 * CalberelSharing, building a video from the selected photos, or an ACTION_SEND intent aimed at
 * the picked package. Video building runs off the main thread behind a ProgressDialog whose
 * finished flag and progress live in fields, so onViewCreated can dismiss or restore the dialog
 * when the view is rebuilt.
 */
package com.lanrelia.campgladiator.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelia.campgladiator.CalberelSharing;
import com.lanrelia.campgladiator.R;
import com.lanrelia.campgladiator.helper.SequenceRecorder;
import com.lanrelia.campgladiator.ui.adapters.ShareImageAdapter;
import com.lanrelia.campgladiator.ui.dialogs.DropboxDialog;
import com.lanrelia.campgladiator.ui.dialogs.ShareAppsSelectDialog;
import com.lanrelia.campgladiator.utils.AndroidUtils;
import com.lanrelia.campgladiator.utils.HashtagUtils;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.helper.ImageHelper;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShareFragment extends Fragment implements ShareAppsSelectDialog.OnAppSelectedListener {

	private ShareImageAdapter shareImageAdapter;
	private ShareImageAdapter shareVideoAdapter;
	private GridView sharePhotoView;
	private GridView shareViewVideo;
	private CompoundButton sharePhotoVideoSwitch;
	private File videoSource;
	private boolean progressDialogFinished = true;
	private int progressDialogProgress = 0;
	private ProgressDialog progressDialog;

	/**
	 * The translation is turned into an int by adding 0.5 and truncating, and both edges count as
	 * hits. For example, with left 10, right 50 and a translationX of 4.6, tx is 5 and any x from
	 * 15 to 55 hits. The x and y values must be in the same coordinates as the view's left and
	 * top, which are its parent's.
	 */
	public static boolean hitTest(View v, int x, int y) {
		final int tx = (int)(ViewCompat.getTranslationX(v) + 0.5f);
		final int ty = (int)(ViewCompat.getTranslationY(v) + 0.5f);
		final int left = v.getLeft() + tx;
		final int right = v.getRight() + tx;
		final int top = v.getTop() + ty;
		final int bottom = v.getBottom() + ty;
		return ((x >= left) && (x <= right) && (y >= top) && (y <= bottom));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_share, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView() is already set here because onCreateView has returned. The listeners read the
		// adapters only when clicked, so wiring them before initAdapters is fine.
		sharePhotoVideoSwitch = (CompoundButton) getView().findViewById(R.id.share_photo_video_switch);
		shareViewVideo = (GridView) getView().findViewById(R.id.share_view_video);
		sharePhotoView = (GridView) getView().findViewById(R.id.share_photo_view);
		initListeners();
		initAdapters();
		// These fields outlive the view, so a recording started before the view was rebuilt is
		// reflected here. If it has ended, the dialog is dismissed; otherwise the last value from
		// onNext is put back on the bar.
		if (progressDialog != null) {
			if (progressDialogFinished) {
				progressDialog.dismiss();
			} else {
				progressDialog.setProgress(progressDialogProgress);
			}
		}
	}

	private void initAdapters() {
		// Photos are saved in the picture folder and videos in the video folder; both are listed.
		FileHelper fileHelper = FileHelper.getInstance(getContext());
		ArrayList<File> all = new ArrayList<File>();
		for (File dir : new File[]{fileHelper.getPixmarxDir(), fileHelper.getPixmarxVideoDir()}) {
			// listFiles returns null for a folder that is missing or can't be read, and that
			// folder then adds nothing.
			File[] listed = dir.listFiles();
			if (listed != null) all.addAll(Arrays.asList(listed));
		}
		LinkedList<File> photos = new LinkedList<File>();
		LinkedList<File> videos = new LinkedList<File>();
		// The comparator compares f2 against f1, so the order is newest first. For example, if f1
		// was modified at 100 and f2 at 200, the result is positive and f1 sorts after f2.
		Collections.sort(all, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			}
		});
		for(File file : all) {
			// The match is on the name's ending only and is case sensitive, so "photo.JPG" is
			// skipped and any name ending in "jpg" is taken. Files that match neither ending are
			// left out of both lists.
			if (file.getName().endsWith("jpg")) {
				photos.add(file);
			}
			if (file.getName().endsWith("mp4")) {
				videos.add(file);
			}
		}
		// Each call builds new adapters that replace the old ones, so the grids show exactly what
		// is on disk at that moment.
		shareImageAdapter = new ShareImageAdapter(getActivity(), photos, true);
		sharePhotoView.setAdapter(shareImageAdapter);
		shareVideoAdapter = new ShareImageAdapter(getActivity(), videos, false);
		shareViewVideo.setAdapter(shareVideoAdapter);
	}


	private void initListeners() {
		initOnSharePhotoVideoSwitchClickListener();
		initOnShareListener();
		initOnPrintListener();
		initOnBackListener();
		initOnPhotoClickListener();
		initOnVideoClickListener();
	}

	/**
	 * Holds the photos in the order they were tapped. The create-video dialog reorders this same
	 * list in place, so the order also sets the frame order of a built video. clearSelectedFiles
	 * and the switch replace the list rather than clear it.
	 */
	private ArrayList<File> filesToShare = new ArrayList<File>();

	void initOnPhotoClickListener() {
		sharePhotoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Paths are compared so that a second tap on the same photo removes it. The loop
				// returns right after remove, so the iterator is never advanced past a change,
				// which would throw ConcurrentModificationException.
				File selectedFile = shareImageAdapter.getItem(position);
				for(File file : filesToShare) {
					if (file.getAbsolutePath().equals(selectedFile.getAbsolutePath())) {
						filesToShare.remove(file);
						return;
					}
				}
				filesToShare.add(selectedFile);
			}
		});
	}

	void initOnVideoClickListener() {
		shareViewVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// videoSource stays set after the picker closes, and onAppSelected later reads it
				// for the Dropbox and view choices.
				videoSource = shareVideoAdapter.getItem(position);
				ShareAppsSelectDialog appsSelectDialog = ShareAppsSelectDialog.newInstance(1, false);
				appsSelectDialog.setOnAppSelectedListener(ShareFragment.this);
				appsSelectDialog.show(getChildFragmentManager(), appsSelectDialog.getClass().getSimpleName());
			}
		});
	}


	public void initOnSharePhotoVideoSwitchClickListener() {
		getView().findViewById(R.id.share_photo_video_switch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lists are reloaded on every toggle, so files recorded since the last load
				// appear. The new photo adapter clears the grid's checks, so the selection starts over.
				filesToShare = new ArrayList<File>();
				initAdapters();
				// Checked means photo mode and unchecked means video mode, and only one grid is
				// shown at a time.
				if (sharePhotoVideoSwitch.isChecked()) {
					sharePhotoView.setVisibility(View.VISIBLE);
					shareViewVideo.setVisibility(View.GONE);
				} else {
					sharePhotoView.setVisibility(View.GONE);
					shareViewVideo.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void initOnShareListener() {
		getView().findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing acts only in photo mode, and only when the grid reports at least one
				// checked item. That count is what the picker receives.
				if (sharePhotoVideoSwitch.isChecked()) {
					int countSelectedFiles = getCountSelectedFiles();
					if (countSelectedFiles != 0) {
						ShareAppsSelectDialog shareAppsSelectDialog = ShareAppsSelectDialog.newInstance(countSelectedFiles, true);
						shareAppsSelectDialog.setOnAppSelectedListener(ShareFragment.this);
						shareAppsSelectDialog.show(getChildFragmentManager(), shareAppsSelectDialog.getClass().getSimpleName());
					}
				}
			}
		});
	}

	public void initOnPrintListener() {
		getView().findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first file in filesToShare is printed, decoded from its path and scaled
				// to fit the page, and the path also serves as the print job name.
				if (sharePhotoVideoSwitch.isChecked()) {
					PrintHelper photoPrinter = new PrintHelper(getActivity());
					photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
					if (filesToShare.size() > 0) {
						Bitmap bitmap = BitmapFactory.decodeFile(filesToShare.get(0).getPath());
						photoPrinter.printBitmap(filesToShare.get(0).getPath(), bitmap);
					}
				}
			}
		});

	}

	/**
	 * The share count comes from the grid's checked items, while the files themselves come from
	 * filesToShare. The two are kept apart and are both reset in clearSelectedFiles and on a toggle.
	 */
	private int getCountSelectedFiles() {
		return sharePhotoView.getCheckedItemCount();
	}

	public void initOnBackListener() {
		getView().findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
		});
	}

	@Override
	public void onAppSelected(final String app, boolean isPhoto) {
		// The activity is captured in a final local so the looping thread below can post back to
		// it.
		final FragmentActivity activity = getActivity();
		final FileHelper fileHelper = new FileHelper(activity);
		switch (app) {
			case ShareAppsSelectDialog.SHOW:
				// With a photo selection, SHOW opens the first selected photo. Otherwise it opens
				// videoSource, and if that is null, the resulting failure is caught in open and
				// shown as the unable_to_open toast.
				if (isPhoto && filesToShare.size() > 0) {
					open(filesToShare.get(0), "image/jpg");
				} else {
					open(videoSource, "video/*");
				}
				break;
			case ShareAppsSelectDialog.DROPBOX:
				// Dropbox gets the tapped video whenever one has been set, and the selected photos
				// only while videoSource is null.
				if (videoSource != null) {
					ArrayList<File> files = new ArrayList<File>();
					files.add(videoSource);
					DropboxDialog.newInstance(files).show(getFragmentManager(), "");
				} else {
					DropboxDialog.newInstance(filesToShare).show(getFragmentManager(), "");
				}
				break;
			case ShareAppsSelectDialog.CALBEREL:
				// A copy is handed over, so later changes to filesToShare don't alter what
				// CalberelSharing received.
				new CalberelSharing(activity).share(new ArrayList<File>(filesToShare));
				break;
			case ShareAppsSelectDialog.CREATE_VIDEO:
				// Building a video needs at least one selected photo, and with none this choice
				// does nothing.
				if (filesToShare.size() > 0) {
					View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_video, null);
					// The holder's drag list is backed by filesToShare itself, so any reorder in
					// the dialog changes the order recorded when OK is pressed.
					final CreateVideoViewHolder createVideoViewHolder = new CreateVideoViewHolder(layout, filesToShare);
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.create_video)
							.setView(layout)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										videoSource = fileHelper.createVideoFile();
										progressDialogFinished = false;
										progressDialogProgress = 0;
										// The last argument is the seconds label from the seek bar
										// times 25, rounded. Progress 0, 1 and 2 give 2.0, 2.5 and
										// 3.0 seconds, which become 50, 63 (62.5 rounds up) and
										// 75. Callbacks are delivered on the main thread, so none
										// can run before this handler has assigned progressDialog.
										final Subscription recordVideoSubscription = SequenceRecorder.recordVideo(filesToShare, videoSource, Math.round((2 + createVideoViewHolder.timeBar.getProgress() / 2.0) * 25))
												.subscribeOn(Schedulers.computation())
												.observeOn(AndroidSchedulers.mainThread())
												.subscribe(new Subscriber<Integer>() {
													@Override
													public void onCompleted() {
														// The flag is set even when the fragment isn't
														// visible, so onViewCreated dismisses the dialog
														// later. On success, videoSource is already the new
														// file, and the picker reopens to share it.
														progressDialogFinished = true;
														if (isVisible()) {
															Toast.makeText(getActivity(), R.string.video_recorded, Toast.LENGTH_SHORT).show();
															progressDialog.dismiss();

															shareVideo();
														}
													}

													@Override
													public void onError(Throwable e) {
														progressDialogFinished = true;
														if (isVisible()) {
															Toast.makeText(getActivity(), R.string.video_record_failed, Toast.LENGTH_SHORT).show();
															progressDialog.dismiss();
														}
													}

													@Override
													public void onNext(Integer progress) {
														if (isVisible()) {
															progressDialogProgress = progress;
															progressDialog.incrementProgressBy(1);
															progressDialog.incrementSecondaryProgressBy(1);
														}
													}
												});
										progressDialog = new ProgressDialog(getActivity());
										progressDialog.setTitle(getString(R.string.video_recording));
										progressDialog.setMessage(getString(R.string.record_progress));
										progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										// The dialog can't be cancelled, so it closes only through
										// Stop, completion or an error.
										progressDialog.setCancelable(false);
										// The maximum is the photo count plus one, so three photos
										// give a maximum of 4.
										progressDialog.setMax(filesToShare.size() + 1);
										progressDialog.setButton(
												DialogInterface.BUTTON_NEGATIVE,
												getString(R.string.stop_recording),
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Unsubscribing stops further callbacks, so neither
												// onCompleted nor onError runs after Stop. The flag
												// is therefore set here instead.
												recordVideoSubscription.unsubscribe();
												progressDialogFinished = true;
											}
										});
										progressDialog.show();
									} catch (Exception e) {
										// The catch covers failures in createVideoFile, in
										// starting the recording and in building the dialog.
										Toast.makeText(getActivity(), R.string.video_record_failed, Toast.LENGTH_SHORT).show();
									}
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create();
					dialog.show();
				}
				break;
			default:
				if (isPhoto) {
					// Exactly one photo goes as ACTION_SEND with a single stream. Any other count
					// goes as ACTION_SEND_MULTIPLE with a URI list, matching the split in putData.
					String action = filesToShare.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
					Intent shareIntent = new Intent(action);
					shareIntent.setType("image/jpeg");
					shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					shareIntent.putExtra(Intent.EXTRA_TEXT, HashtagUtils.createHashtagsString(getActivity(), filesToShare));
					putData(shareIntent, filesToShare);
					// In this branch, app is used as a package name, so only that app can receive
					// the intent. If it can't be resolved, share catches
					// ActivityNotFoundException.
					shareIntent.setPackage(app);
					share(app, shareIntent);
				} else {
					// Only targets whose string contains "youtube" are offered a looped copy
					// first. Yes loops the video, No shares the original, and Cancel does nothing.
					if (!app.contains("youtube")) {
						shareVideo(app, videoSource);
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
								.setTitle(R.string.create_cycled_video)
								.setMessage(R.string.want_loop_video )
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// loopVideo runs on its own thread, and its result is
										// shared back on the main thread. If the loop failed it
										// returns null, and shareVideo then does nothing.
										final File source = videoSource;
										new Thread(new Runnable() {
											@Override
											public void run() {
												final File looped = loopVideo(source);
												activity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(activity, looped != null ? R.string.video_recorded : R.string.video_record_failed, Toast.LENGTH_SHORT).show();
														shareVideo(app, looped);
													}
												});
											}
										}).start();
									}
								})
								.setNeutralButton(R.string.cancel, null)
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										shareVideo(app, videoSource);
									}
								});
						alertDialogBuilder.create().show();

					}
				}
		}
	}

	private void open(File file, String type) {
		try {
			// Any exception, from building the URI or from a missing viewer, ends in the
			// unable_to_open toast. The read grant lets the viewer open the content URI.
			Uri uri = getUri(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, type);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.unable_to_open, Toast.LENGTH_SHORT).show();
		}
	}

	private Uri getUri(File file) {
		// The authority is the app's package name plus ".provider". FileProvider throws
		// IllegalArgumentException for a file outside its configured paths, and callers rely on
		// their own catch blocks for that.
		return FileProvider.getUriForFile(getContext(),
				getContext().getApplicationContext().getPackageName() + ".provider",
				file);
	}

	private void shareVideo(String app, File file) {
		// A null file, such as a failed loop result, makes this a no-op.
		if (file != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("video/*");
			shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "");
			putFile(shareIntent, file);
			shareIntent.setPackage(app);
			share(app, shareIntent);
		}
	}

	/**
	 * Reopens the picker in video mode for the current videoSource. It is used after a recording
	 * completes.
	 */
	private void shareVideo() {
		ShareAppsSelectDialog appsSelectDialog = ShareAppsSelectDialog.newInstance(1, false);
		appsSelectDialog.setOnAppSelectedListener(ShareFragment.this);
		appsSelectDialog.show(getChildFragmentManager(), appsSelectDialog.getClass().getSimpleName());
	}

	private void share(String app, Intent shareIntent) {
		try {
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(shareIntent);
			// The selection is cleared only after the activity has started. When the share fails,
			// the toast names the app and the selection stays as it was.
			clearSelectedFiles();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), getString(R.string.unable_to_share) + app, Toast.LENGTH_SHORT).show();
		}
	}

	private void clearSelectedFiles() {
		// Replacing the list and unchecking the grid keep the two selection sources, the list and
		// the grid's checks, in step.
		filesToShare = new ArrayList<File>();
		SparseBooleanArray checkedPositions = sharePhotoView.getCheckedItemPositions();
		for (int i = 0; i < checkedPositions.size(); i++) {
			// Only positions whose stored value is true are unchecked.
			if (checkedPositions.get(checkedPositions.keyAt(i))) {
				sharePhotoView.setItemChecked(checkedPositions.keyAt(i), false);
			}
		}
	}

	private void putData(Intent shareIntent, List<File> files) {
		// A single file uses the plain EXTRA_STREAM form. Any other count is sent as a URI list
		// under the same key, which ACTION_SEND_MULTIPLE expects.
		if (files.size() == 1) {
			putFile(shareIntent, files.get(0));
		} else {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for(File file : files) {
				uris.add(getUri(file));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
	}

	private void putFile(Intent shareIntent, File file) {
		shareIntent.putExtra(Intent.EXTRA_STREAM, getUri(file));
	}

	/**
	 * Runs on the worker thread started in onAppSelected. It returns the new looped file, or null
	 * when creating the output file threw, when loopVideo threw, or when it returned false.
	 */
	private File loopVideo(File source) {
		FileHelper fileHelper = new FileHelper(getActivity());
		File output = null;
		boolean looped = false;
		try {
			output = fileHelper.createVideoFile();
			looped = SequenceRecorder.loopVideo(source, output);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed loop's file is dropped, so nothing is shared.
		if (!looped && output != null) {
			output.delete();
			output = null;
		}
		return output;
	}

	/**
	 * Builds the content of the create-video dialog: a three-step seek bar for the seconds value,
	 * and a horizontal list of the selected photos that can be reordered by dragging. The list
	 * writes moves straight into the List it was given.
	 */
	class CreateVideoViewHolder {

		TextView timeIndicator;
		SeekBar timeBar;

		private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
		private RecyclerView.Adapter mAdapter;
		private RecyclerView.Adapter mWrappedAdapter;
		private RecyclerView.LayoutManager mLayoutManager;
		RecyclerView mRecyclerView;


		CreateVideoViewHolder(View layout, final List<File> selectedFiles) {
			timeBar = (SeekBar) layout.findViewById(R.id.time_bar);
			timeIndicator = (TextView) layout.findViewById(R.id.time_indicator);
			mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);

			// The listener is attached only after setProgress(2) on the bar, so it doesn't fire
			// for that call. The label is therefore set by hand to match the starting value of 3.0
			// seconds.
			setProgress(2f);
			timeBar.setMax(2);
			timeBar.setProgress(2);
			timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setProgress(progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
			// A drag starts only after a long press, and then only if onCheckCanStartDrag accepts
			// the touch point.
			mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
			mAdapter = new DragAdapter() {
				@Override
				public boolean onCheckCanStartDrag(DraggableImageViewHolder holder, int position, int x, int y) {
					final View containerView = holder.container;
					final View dragHandleView = holder.dragHandle;
					final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
					final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);
					return hitTest(dragHandleView, x - offsetX, y - offsetY);
				}

				@Override
				public long getItemId(int position) {
					// IDs are the hash of the file path, and they are used because DragAdapter
					// turns on stable IDs. Two paths with the same hash would share an ID.
					return selectedFiles.get(position).getAbsolutePath().hashCode();
				}

				@Override
				public void onMoveItem(int fromPosition, int toPosition) {
					if (fromPosition == toPosition) {
						return;
					}
					// Removing and then inserting at the target gives the drag result. For
					// example, [A, B, C] with a move from 0 to 2 becomes [B, C] and then [B, C,
					// A].
					File movedItem = selectedFiles.remove(fromPosition);
					selectedFiles.add(toPosition, movedItem);
					notifyItemMoved(fromPosition, toPosition);
				}

				@Override
				public DraggableImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					return new DraggableImageViewHolder(inflater.inflate(R.layout.list_item_draggable, null));
				}

				@Override
				public void onBindViewHolder(DraggableImageViewHolder holder, int position) {
					final ImageView imageView = holder.imageView;
					// The view is tagged with its path before a decode starts on a new thread at
					// 90 dp. When the bitmap comes back, it is shown only if the view is still
					// tagged with that path; otherwise it is recycled, so a recycled row never
					// shows a stale image.
					final String path = selectedFiles.get(position).getPath();
					imageView.setTag(path);
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Bitmap bitmap = ImageHelper.openImage(path, AndroidUtils.dipTopx(90, getContext()));
							if (imageView != null) {
								imageView.post(new Runnable() {
									@Override
									public void run() {
										if (bitmap != null && path.equals(imageView.getTag())) {
											imageView.setImageBitmap(bitmap);
										} else if (bitmap != null) {
											bitmap.recycle();
										}
									}
								});
							} else {
								if (bitmap != null) {
									bitmap.recycle();
								}
							}
						}
					}).start();

				}

				@Override
				public int getItemCount() {
					return selectedFiles.size();
				}

				@Override
				public ItemDraggableRange onGetItemDraggableRange(DraggableImageViewHolder holder, int position) {
					// Returning null sets no range limit, so with onCheckCanDrop always true, any
					// item can be moved to any position.
					return null;
				}
			};
			mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);      // wrap for dragging
			final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();


			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
			mRecyclerView.setItemAnimator(animator);

			// The manager is attached after the wrapped adapter is set on the list.
			mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

		}

		private void setProgress(float progress) {
			// The label is 2.0 plus half the progress, in seconds: 0 gives 2.0, 1 gives 2.5 and 2
			// gives 3.0. It is formatted by the formatted_seconds string.
			timeIndicator.setText(String.format(getString(R.string.formatted_seconds), 2.0 + progress / 2.0));
		}

		/**
		 * Releases the drag manager, detaches the animator and adapter from the list, and then
		 * releases the wrapper chain. Each field is nulled after use, so a second call does
		 * nothing.
		 */
		public void destroyView() {
			if (mRecyclerViewDragDropManager != null) {
				mRecyclerViewDragDropManager.release();
				mRecyclerViewDragDropManager = null;
			}
			if (mRecyclerView != null) {
				mRecyclerView.setItemAnimator(null);
				mRecyclerView.setAdapter(null);
				mRecyclerView = null;
			}
			if (mWrappedAdapter != null) {
				WrapperAdapterUtils.releaseAll(mWrappedAdapter);
				mWrappedAdapter = null;
			}
			mAdapter = null;
			mLayoutManager = null;

		}

		/**
		 * Base adapter that turns on stable IDs and accepts every drop. Subclasses supply the
		 * data, the drag check and the move logic.
		 */
		abstract class DragAdapter extends RecyclerView.Adapter<CreateVideoViewHolder.DraggableImageViewHolder>
				implements DraggableItemAdapter<CreateVideoViewHolder.DraggableImageViewHolder> {

			public DragAdapter() {
				setHasStableIds(true);
			}

			@Override
			public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
				return true;
			}

			@Override
			public void onItemDragStarted(int position) {
			}

			@Override
			public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
			}
		}

		/**
		 * Holds the three child views of a row. The container is the coordinate frame that
		 * onCheckCanStartDrag uses to find the drag handle.
		 */
		class DraggableImageViewHolder extends AbstractDraggableItemViewHolder {
			View dragHandle;
			ImageView imageView;
			FrameLayout container;

			public DraggableImageViewHolder(View view) {
				super(view);
				dragHandle = view.findViewById(R.id.drag_handle);
				imageView = (ImageView) view.findViewById(R.id.image);
				container = (FrameLayout) view.findViewById(R.id.container);
			}
		}
	}
}
