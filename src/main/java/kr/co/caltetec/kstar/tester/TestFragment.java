/*
 * A debug screen that, on each resume, runs one experiment chosen by the first enabled TestFeature
 * flag: an MP4 in a VideoView, a link in a WebView, a photo fetched into a MediaViewHolder, or
 * Future, ListenableFuture and AsyncTask concurrency reported through a TextView. Each experiment
 * first calls showView so that only its own view is visible. Background work reaches the UI
 * through a Handler made on the main thread or through AsyncTask callbacks, and these call debug.
 * mTasks keeps the running AsyncTasks and is emptied in onPause.
 */
package kr.co.caltetec.kstar.tester;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.co.caltetec.kstar.CommonFragment;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.RequestContext;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.ui.MediaViewHolder;

import org.json.JSONObject;

/**
 * Every test method uses the views found in onCreateView, so none may run before onCreateView has
 * run.
 */
public class TestFragment extends CommonFragment {
    VideoView videoView;
    WebView webView;
    TextView mTextView;

    /**
     * Stays null until testMediaView builds it, which is why showView checks it before hiding it.
     */
    MediaViewHolder mMediaViewHolder;
    /**
     * The inflated layout itself, which is also the parent that the media holder's view is added
     * to.
     */
    ViewGroup rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_layout, container, false);
        rootView = (ViewGroup)v;
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        webView = (WebView) rootView.findViewById(R.id.webview);
        mTextView = (TextView) rootView.findViewById(R.id.textView);
        // The media view holder belonged to the previous view, if any; testMediaView builds it anew.
        mMediaViewHolder = null;

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only drops the references. The tasks are not cancelled, so their callbacks can still
        // call debug.
        mTasks.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order of checks sets priority: with TEST_MP4 and TEST_FUTURE both on, only testMP4
        // runs. Because this is onResume, the chosen test runs again on every return to the
        // screen.
        if(TestFeature.Feature.TEST_MP4.isOn()) {
            testMP4();
        } else if (TestFeature.Feature.TEST_GIF_WEBVIEW.isOn()) {
            testGifWebView();
        } else if (TestFeature.Feature.TEST_MEDIA_VIEW.isOn()) {
            testMediaView();
        } else if (TestFeature.Feature.TEST_FUTURE.isOn()) {
            testFuture();
        } else if (TestFeature.Feature.TEST_LISTENABLE_FUTURE.isOn()) {
            testListenableFuture();
        } else if (TestFeature.Feature.TEST_ASYNCTASKS.isOn()) {
            testAsyncTask();
        } else if (TestFeature.Feature.TEST_TASK_MANAGER.isOn()) {
            testTaskManager();
        }
    }


    private void testTaskManager() {
    }




    /**
     * Writes the text to the log along with the TextView's string form, then shows it. It touches
     * the view, so callers on other threads must post to the main thread first.
     */
    private void debug(String text) {
        Log.i("Fansome" , text + " , " + mTextView);
        mTextView.setText(text);
    }

    private void testFuture() {
        showView(mTextView);
        debug("Testing future..");

        // Two tasks go into this pool: the sleeping callable and the runnable that waits on it.
        ExecutorService pool = Executors.newFixedThreadPool(10);
        final Future<String> task = startDownloading(pool, "http://downloads.example");
        // Made on the thread that runs onResume, which is the main thread, so posted runnables can
        // update mTextView.
        final Handler h = new Handler();

        // Shows at once because nothing above blocks.
        debug("Let's get future..");

        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() waits on a pool thread until the callable returns, about 5 seconds
                    // after submit, and the result then replaces the "Let's get future.." text.
                    final String result = task.get();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            mTextView.setText(result);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
        // The submitted tasks still run; the threads end once they are done.
        pool.shutdown();

    }

    private void testListenableFuture() {
        showView(mTextView);
        debug("Testing listenable future");

        // Five threads let both callables sleep at the same time, so both finish about 5 seconds
        // after submit, in no fixed order.
        ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(5));
        ListenableFuture<String> future = startListenableDownloading(service,"Boom1");
        ListenableFuture<String> future2 = startListenableDownloading(service,"Boom2");
        // Stops new submissions only. The two submitted callables still complete and fire their
        // callbacks.
        service.shutdown();

        final Handler h = new Handler();

        // Both futures share this callback. Each result replaces the text, so whichever finishes
        // last stays on screen. The callback may run off the main thread, so both branches post to
        // h.
        FutureCallback<String> showString = new FutureCallback<String>() {
            @Override
            public void onFailure(Throwable ex) {
                ex.printStackTrace();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        debug("ERROR");
                    }
                });

            }

            @Override
            public void onSuccess(final String result) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        debug(result);
                    }
                });
            }
        };

        Futures.addCallback(future, showString);
        Futures.addCallback(future2,showString);

        // Appears before either result, which comes about 5 seconds later.
        debug("Future fired.");
    }

    ArrayList<AsyncTask<?,?,?>> mTasks = new ArrayList<AsyncTask<?,?,?>>();
    private void testAsyncTask() {
        showView(mTextView);
        // Drops the tasks from a previous resume before the new ones are added.
        mTasks.clear();
        debug("Testing AsyncTasks");
        AsyncTask<Void,Integer,String> bomb1 = createAsyncBomb("Bomb1");
        AsyncTask<Void,Integer,String> bomb2 = createAsyncBomb("Bomb2");
        // The pool executor runs the two bombs in parallel. Plain execute() would run them one
        // after the other on AsyncTask's serial executor.
        bomb1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTasks.add(bomb1);
        bomb2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTasks.add(bomb2);
    }

    /**
     * Builds a countdown task: doInBackground publishes 3, 2 and 1 one second apart and returns
     * after about 3 seconds. onProgressUpdate and onPostExecute run on the main thread, so debug
     * is safe there. With two bombs running, the text alternates, for example "Bomb1 ticking : 3"
     * then "Bomb2 ticking : 3".
     */
    private AsyncTask<Void,Integer,String> createAsyncBomb(final String name) {
        return (new AsyncTask<Void,Integer,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String s;
                try {
                    publishProgress(3);
                    Thread.sleep(1000);
                    publishProgress(2);
                    Thread.sleep(1000);
                    publishProgress(1);
                    Thread.sleep(1000);
                    s = name + " : BOOOM!";
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    s = "Inturrupted";
                } catch (Exception ex) {
                    ex.printStackTrace();
                    s = "??";
                }
                return s;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Each publishProgress call passes one number, so values[0] is the current tick.
                debug(name + " ticking : " + values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                debug(result);
            }
        });

    }

    /**
     * Submits a callable that sleeps 5 seconds and returns the given name with a suffix, so each
     * callback's text shows which future finished.
     */
    private ListenableFuture<String> startListenableDownloading(ListeningExecutorService service, final String name) {
        return service.submit(new Callable<String>() {
            @Override
            public String call() throws InterruptedException {
                Thread.sleep(5000);
                return name + " : Booom";
            }
        });
    }

    /**
     * The callable sleeps 5 seconds and then returns a fixed message.
     */
    private Future<String> startDownloading(ExecutorService pool,String url) {
        return pool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                Thread.sleep(5000);
                return "5 seconds later..";
            }
        });
    }

    /**
     * Hides every view, then shows v. v is always one of those views or the holder's root, so
     * exactly one ends up visible. The holder's view is hidden only once it exists.
     */
    void showView(View v) {
        videoView.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.INVISIBLE);

        if(mMediaViewHolder != null) {
            mMediaViewHolder.getRootView().setVisibility(View.INVISIBLE);
        }

        v.setVisibility(View.VISIBLE);

    }

    private void testMediaView() {
        // Built once per view and added to rootView; later resumes reuse the same holder.
        if(mMediaViewHolder == null) {

            // The same request context later supplies the request queue for the photo fetch.
            RequestContext context = RequestContextManager.getRequestContext();
            mMediaViewHolder = MediaViewHolder.createInstance(LayoutInflater.from(getActivity()), rootView, context);
            View v = mMediaViewHolder.getRootView();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rootView.addView(v, params);
        }

        showView(mMediaViewHolder.getRootView());

        // The feature's data is taken as the photo id for the detail request.
        String photoId = TestFeature.Feature.TEST_MEDIA_VIEW.getData();

        // The holder shows a loading state while the request is in flight.
        mMediaViewHolder.setLoading(true);
        CustomRequest req = new CustomRequest(Request.Method.GET, FansomeUri.getPhotoDetail(photoId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets the response carry fields Article
                // does not declare without the parse failing. The JSONObject is turned back into a
                // string so Jackson can bind it.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    Article photo = mapper.readValue(response.toString(), Article.class);
                    // Volley delivers responses on the main thread by default, so the holder can
                    // be updated directly.
                    mMediaViewHolder.setItem(photo.media);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorUtil.handleUnexpectedException(e);
                }
            }
        }
        ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorUtil.handleVolleyError(error);
            }
        });

        // Only queues the request. The response or error arrives later through the listeners
        // above.
        RequestContextManager.getRequestContext().getRequestQueue().add(req);

    }



    private void testGifWebView() {

        // The feature's data is the URL to load.
        String link = TestFeature.Feature.TEST_GIF_WEBVIEW.getData();
        showView(webView);
        webView.loadUrl(link);
        // Wide viewport together with overview mode scales the page to the WebView's width, so a
        // large image fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

    }

    private void testMP4() {

        String link = TestFeature.Feature.TEST_MP4.getData();

        showView(videoView);

        ViewGroup.LayoutParams param = videoView.getLayoutParams();
        Point size = Util.getScreenSize(getActivity());
        // Makes the video square, sized from the screen width minus 100 px. For example, a 1080 px
        // wide screen gives a 980 by 980 view.
        param.width = size.x - 100;
        param.height = size.x - 100;
        videoView.setLayoutParams(param);

        Uri video = Uri.parse(link);
        // The media controller is attached only after the video is prepared, anchored to and
        // driving the same VideoView.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MediaController mc = new MediaController(getActivity());

                videoView.setMediaController(mc);
                mc.setAnchorView(videoView);
                mc.setMediaPlayer(videoView);

                videoView.requestFocus();
            }
        });
        // Preparing starts here. VideoView holds the start() request until preparation finishes,
        // so calling it right away is fine.
        videoView.setVideoURI(video);
        videoView.requestFocus();
        videoView.start();
    }

}
