/*
 * Shows one Article full-screen in a PhotoFullViewerFragment loaded from its image-server link,
 * with an overlay holding the description, a close button and a save button. The overlay provider
 * captures this activity, so it is set on the fragment both when the fragment is first added and
 * after recreation. Saving downloads the image into a named album under the public Pictures
 * directory through FileDownloadTask while a cancelable progress dialog is shown.
 * mCurrentSavingTask being non-null marks a save in progress; the completion callback,
 * cancelPhotoSaving and onDestroy all clear it.
 */
package kr.co.caltetec.kstar.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.mpx.task.FileDownloadTask;
import kr.co.caltetec.mpx.ui.MPXArguments;
import kr.co.caltetec.mpx.ui.MPXViewProvider;
import kr.co.caltetec.mpx.ui.PhotoFullViewerFragment;

public class PhotoViewerActivity extends CommonFragmentActivity {

	private static final String kArgumentKeyPhoto = "photo";

	public static Intent createIntent(Article photo) {
		Intent intentDetail = new Intent(KStarApplication.getInstance(), PhotoViewerActivity.class);
		// The cast selects the Parcelable overload of putExtra, which onCreate reads back with
		// getParcelable.
		intentDetail.putExtra(kArgumentKeyPhoto, (Parcelable)photo);
		return intentDetail;
	}
	
	Article mPhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fill_fragment);

		// 배경을 어둡게 하자
		View v = findViewById(android.R.id.content);
		v.setBackgroundColor(getResources().getColor(R.color.photo_default_background));
		
		// 엑스트라로 넘겨받은 사진 오브젝트를 뽑아내자.
		mPhoto = getIntent().getExtras().getParcelable(kArgumentKeyPhoto);
		
		if (savedInstanceState == null)
		{
			// 이것이 실제 뷰어가 된다.
			PhotoFullViewerFragment frag = new PhotoFullViewerFragment();

			// 아규먼트도 필요하다...
			Bundle args = PhotoFullViewerFragment.createArgumentsBundle(
					Uri.parse(mPhoto.getPhotoLink(AppConfig.IMAGE_SERVER_HOST))
					);
			
			frag.setArguments(args);
			
			// 오버레이 뷰 프로바이더.
			frag.setOverlayViewProvider(createOverlayViewProvider(mPhoto));
			
			// 프래그먼트를 등록하자.
			FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
			tran.add(R.id.activity_fill_frag_root, frag);
			tran.commit();
		} else
		{
			// A recreated fragment has lost the overlay provider, which is a plain setter value,
			// so it is set again here.
			PhotoFullViewerFragment frag = (PhotoFullViewerFragment)getSupportFragmentManager()
					.findFragmentById(R.id.activity_fill_frag_root);
			
			frag.setOverlayViewProvider(createOverlayViewProvider(mPhoto));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending save and closes its progress, so that its callback does not run after the
		// activity is gone.
		super.onDestroy();
		
		// 진행 중일 수도 있는 사진 저장 작업을 취소한다.
		cancelPhotoSaving();
		// mSavingDialog is null only if no save was started since the activity was created.
		if (mSavingDialog != null) {
			mSavingDialog.dismiss();
		}
	}
	
	

	FileDownloadTask mCurrentSavingTask;
	ProgressDialog mSavingDialog;
	
	/**
	 * Does nothing while mCurrentSavingTask is set, so repeated taps during a download don't start
	 * a second one.
	 */
	private void savePhoto() {
		
		if (mCurrentSavingTask == null) {
			
			// 다운로드 경로
			Resources r = KStarApplication.getInstance().getResources();
			final File storageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					r.getString(R.string.photo_album_name)
					);
			
			// A millisecond timestamp names the file, for example 1400000000000.jpg, so successive
			// saves get different names.
			String fileName = System.currentTimeMillis() + ".jpg";
			// mkdir creates only the album folder itself and its result is not checked; if the
			// folder already exists the call changes nothing.
			storageDir.mkdir();
			final File outFile = new File(storageDir, fileName);
			
			// 진행 다이얼로그
			final ProgressDialog dialog = ProgressDialog.show(this, null, r.getString(R.string.photo_detail_saving_photo_now), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelPhotoSaving();
					UiUtil.showSimpleToast(R.string.photo_detail_save_photo_cancelled, false);
				}
			});
			mSavingDialog = dialog;
			
			// 다운로드 완료 콜백 설정
			Handler h = new Handler();
			mCurrentSavingTask = new FileDownloadTask(h, new FileDownloadTask.PostExecutionCallback() {
				@Override
				public void onFileSaved(int numFilesSaved) {
					UiUtil.showSimpleToast(R.string.photo_detail_save_photo_saved, false);
					
					// 미디어 스캔을 요청한다.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(outFile));
					KStarApplication.getInstance().sendBroadcast(intent);
					
					// 작업 완료를 표시한다.
					mCurrentSavingTask = null;
					
					dialog.dismiss();
				}
				
			});
			Uri uri = Uri.parse(mPhoto.getPhotoLink(AppConfig.IMAGE_SERVER_HOST));
			Pair<Uri, File> param = new Pair<Uri, File>(uri, outFile);
			mCurrentSavingTask.execute(param);
		}
	}
	
	protected void cancelPhotoSaving() {
		if (mCurrentSavingTask != null) {
			// cancel(true) may interrupt the running download; nulling the field re-enables
			// savePhoto.
			mCurrentSavingTask.cancel(true);
			mCurrentSavingTask = null;
		}
	}
	
	private MPXViewProvider createOverlayViewProvider(final Article photo) {
		return new MPXViewProvider() {
			@Override
			public View getViewWithArguments(
					ViewGroup root, 
					MPXArguments arguments,
					MPXViewProvider.ViewEventListener listener) 
			{
				LayoutInflater inflater = (LayoutInflater)KStarApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				
				// Passing root with attachToRoot false gives correct layout params while leaving
				// attachment to the fragment.
				View v = inflater.inflate(R.layout.photo_fullviewer_overlay, root, false);
				
				TextView tv = (TextView)v.findViewById(R.id.textview_description);
				ImageButton btn = (ImageButton)v.findViewById(R.id.button_close);
				  
				tv.setText(photo.getDescription());
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				Button btnSave = (Button)v.findViewById(R.id.photo_save);
				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						savePhoto();
					}
				});
				
				return v;
			}
		};
	}
	
}
