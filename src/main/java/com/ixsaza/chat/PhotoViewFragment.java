/*
 * Shows one Photo full screen in a zoomable PhotoView, with a progress bar until the image
 * settles. newInstance packs the photo and a server type into the arguments, and onCreate unpacks
 * them. onCreateView finds the views and builds the display options. onActivityCreated then starts
 * the loads, so it depends on both earlier steps. A local thumbnail is shown first when one
 * exists, and the full image from a server URL or a local original file is then loaded into the
 * same view. Tapping the image closes the host activity.
 */
package com.ixsaza.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.model.Photo;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PhotoViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhotoViewFragment extends Fragment {
    /**
     * Bundle key for the Parcelable photo. The server type uses the literal key "type" in both
     * newInstance and onCreate, so those two places must change together.
     */
    private static final String ARG_PHOTO = "photo";

    private Photo mPhoto;
    /**
     * Chooses the URL prefix in onActivityCreated: 0 and 1 each select a server prefix, and any
     * other value leaves the URL unprefixed.
     */
    private int mType;

    private PhotoView mPhotoView;
    private ProgressBar mProgressBar;

    /**
     * Built in onCreateView and used only for the full-size loads. Black is shown while loading,
     * for an empty URI and on failure, and results are cached in memory and on disk with EXIF
     * orientation applied.
     */
    private DisplayImageOptions mOptions;

    public PhotoViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param photo photo to show
     * @param type  server the photo url belongs to
     * @return A new instance of fragment PhotoViewFragment.
     */
    public static PhotoViewFragment newInstance(Photo photo, int type) {
        PhotoViewFragment fragment = new PhotoViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PHOTO, photo);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mPhoto stays null, and onActivityCreated reads it without a check, so
        // the fragment has to be created through newInstance.
        if (getArguments() != null) {
            mPhoto = getArguments().getParcelable(ARG_PHOTO);
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_photo_view, container, false);
        mPhotoView = (PhotoView) rootView.findViewById(R.id.photo_view_pv);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.photo_view_pb);
        mOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.black)
                .showImageForEmptyUri(android.R.color.black)
                .showImageOnFail(android.R.color.black)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any tap on the image finishes the whole activity, not only this fragment.
        mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                getActivity().finish();
            }
        });

        if (mPhoto.getThumbPath() != null) {
            // When a full image will load afterwards, the thumbnail gets no listener, so the
            // progress bar stays up until the full load reports. Only when the thumbnail is all
            // there is does its own result hide the bar and report a failure.
            if (mPhoto.getUrl() != null || mPhoto.getOriginalPath() != null) {
                ImageLoader.getInstance().displayImage("file://"+mPhoto.getThumbPath(), mPhotoView);
            } else {
                ImageLoader.getInstance().displayImage("file://"+mPhoto.getThumbPath(), mPhotoView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        // The remote URL is fetched only when no local original exists, so a photo that has both
        // is never downloaded. Example: type 1 and url "a.jpg" load OFFLINE_FILE_URL_PREFIX +
        // "a.jpg".
        if (mPhoto.getUrl() != null && mPhoto.getOriginalPath() == null) {
            // 判断 url 是哪个服务器提供的
            String prefix = "";
            switch (mType) {
                case 0:
                    prefix = IxsazaAPI.WEB_URL;
                    break;
                case 1:
                    prefix = IxsazaAPI.OFFLINE_FILE_URL_PREFIX;
                    break;
            }
            ImageLoader.getInstance().displayImage(prefix+mPhoto.getUrl(), mPhotoView, mOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Each listener hides the bar on success, failure and cancel alike; only
                    // failure also shows a toast.
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }

        // A local original wins over the URL and is read from disk with the same options and the
        // same listener behaviour.
        if (mPhoto.getOriginalPath() != null) {
            ImageLoader.getInstance().displayImage("file://"+mPhoto.getOriginalPath(), mPhotoView, mOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.load_photo_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
