/*
 * Serves as an invisible fragment that lets a WebView page pick or capture files. It installs a
 * file chooser on the shared FPCWebView, launches an album picker or the camera, and hands the
 * chosen Uri back to the page. The chooser callback is stored in one of two fields before any
 * activity starts; onActivityResult then delivers the result to it and clears it.
 * cancelUploadMessage sends null on abandoned paths. Camera capture first checks the camera
 * permission, whose answer arrives in onRequestPermissionsResult, and records the photo path so
 * the result step can find the file.
 */
package com.obterex.unity.fpc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.obterex.unity.base.Unity;

import java.io.File;
import java.util.UUID;

public class FPCWebFragment extends Fragment {

    /**
     * The single-Uri form is set by the older openFileChooser path and the array form by
     * onShowFileChooser. Each is nulled once answered, so a later result cannot reach a request
     * that was already answered.
     */
    private ValueCallback<Uri> _uploadMessageCallback;
    private ValueCallback<Uri[]> _uploadMessageAboveLCallback;

    private Handler _messageHandler;
    /**
     * Request codes used by startActivityForResult and requestPermissions, and matched again in
     * the two result callbacks.
     */
    private final static int REQUEST_CODE_ALBUM = 1;
    private final static int REQUEST_CODE_CAMERA = 2;
    private final static int REQUEST_CODE_PERMISSION_CAMERA = 3;

    /**
     * _currentPhotoPath names the file the camera is told to write. After a successful capture it
     * is copied to _lastUploadPhotoPath, and the next capture deletes that file first.
     */
    private String _lastUploadPhotoPath;
    private String _currentPhotoPath;
    private Thread _onPostThread;
    
    public FPCWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires Unity.Inst.getActivity to return an activity; if it returns null, this line
        // throws.
        View placeholder = new View(Unity.Inst.getActivity().getApplicationContext());
        // Fully transparent, so this placeholder view hides nothing behind it.
        placeholder.setBackgroundColor(Color.TRANSPARENT);

        final FPCWebView fpcWebView = FPCWebView.getWebViewInst();
        // The chooser is installed only if the shared web view already exists when this view is
        // created.
        if (fpcWebView != null) {
            setFileChooserForWebView(fpcWebView.getWebView());
        }

        ViewGroup.LayoutParams layoutParams = Unity.Inst.getActivity()
                .getWindow().getDecorView().getLayoutParams();
        // Copies the decor view's layout params when it has some; otherwise it builds MATCH_PARENT
        // params through a throwaway LinearLayout.
        if (null != layoutParams) {
            placeholder.setLayoutParams(layoutParams);
        } else {
            LinearLayout linearLayout = new LinearLayout(Unity.Inst.getActivity());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            placeholder.setLayoutParams(linearLayout.getLayoutParams());
        }

        return placeholder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending callbacks without answering them, along with the handler and thread
        // references.
        _uploadMessageCallback = null;
        _uploadMessageAboveLCallback = null;
        _messageHandler = null;
        _onPostThread = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ALBUM || requestCode == REQUEST_CODE_CAMERA) {
            // A result that arrives with no pending callback is ignored, such as a second result
            // after one was already delivered.
            if (_uploadMessageCallback == null && _uploadMessageAboveLCallback == null) {
                return;
            }

            // Any non-OK result, such as the user backing out, answers the pending callbacks with
            // null.
            if (resultCode != Activity.RESULT_OK) {
                cancelUploadMessage();
            }

            if (resultCode == Activity.RESULT_OK) {
                Uri result = null;
                if (requestCode == REQUEST_CODE_ALBUM) {
                    if (data != null) {
                        result = data.getData();
                    }
                } else if (requestCode == REQUEST_CODE_CAMERA) {
                    if (!TextUtils.isEmpty(_currentPhotoPath)) {
                        File photoFile = new File(_currentPhotoPath);
                        Uri resultUrl = Uri.fromFile(photoFile);
                        // Tells the media scanner about the new photo before handing its file Uri
                        // to the page.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUrl);
                        Unity.Inst.getActivity().sendBroadcast(intent);
                        result = Uri.fromFile(photoFile);
                        _lastUploadPhotoPath = _currentPhotoPath;
                    }
                }

                // result may still be null, for example album data without a Uri or an empty path.
                // The array callback then gets null, as for a cancel.
                if (_uploadMessageCallback != null) {
                    _uploadMessageCallback.onReceiveValue(result);
                    _uploadMessageCallback = null;
                }
                if (_uploadMessageAboveLCallback != null) {
                    _uploadMessageAboveLCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                    _uploadMessageAboveLCallback = null;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which Android returns when the request is interrupted, cancels the
        // upload whatever the request code.
        if (grantResults == null || grantResults.length == 0) {
            cancelUploadMessage();
            return;
        }

        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            // Only the first entry is read, because the camera request asks for a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoUseCamera();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(Unity.Inst.getActivity())
                        .setTitle("Unable to take photos")
                        .setMessage("You have not granted permission to take photos")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelUploadMessage();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelUploadMessage();
                            }
                        })
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opening the app's details screen leaves the callback pending;
                                // only a later chooser result or cancel answers it.
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", Unity.Inst.getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    private void setFileChooserForWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        // Replaces any chrome client the web view already had, so its other callbacks fall back to
        // WebChromeClient defaults.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                _uploadMessageAboveLCallback = filePathCallback;

                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes.length > 0 && acceptTypes[0].equals("video/*")) {
                    selectPictureInAlbum("video/*");
                } else if (fileChooserParams.isCaptureEnabled()) {
                    uploadPicture();
                } else {
                    selectPictureInAlbum("image/*");
                }
                // Returning true tells the WebView that this code now holds the callback and will
                // answer it.
                return true;
            }

            // Hidden callback used by older WebView versions
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                _uploadMessageCallback = uploadMsg;
                // The capture argument is not read, so this path never offers the camera.
                if (acceptType.equals("video/*")) {
                    selectPictureInAlbum("video/*");
                } else {
                    selectPictureInAlbum("image/*");
                }
            }
        });
    }

    /**
     * Created lazily, on the main looper whichever thread asks first. Any message starts the camera
     * and its contents are ignored.
     */
    private Handler getMessageHandler() {
        if (_messageHandler == null) {
            _messageHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    takePhotoUseCamera();
                }
            };
        }
        return _messageHandler;
    }

    /**
     * Upload pictures.
     */
    public void uploadPicture() {
        // Dismissing the dialog cancels the upload, and each button hands off to a path that
        // answers the callback later.
        AlertDialog.Builder builder = new AlertDialog.Builder(Unity.Inst.getActivity());
        builder.setTitle("");
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelUploadMessage();
            }
        });
        builder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                takePhotoCheckPermission();
            }
        });
        builder.setNegativeButton("Photo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectPictureInAlbum("image/*");
            }
        });
        builder.create().show();
    }

    /**
     * Take a photo.
     */
    private void takePhotoCheckPermission() {
        // When an earlier upload left a photo, that file is deleted on a background thread, and
        // the handler then starts the camera on the main looper.
        if (!TextUtils.isEmpty(_lastUploadPhotoPath)) {
            _onPostThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    new File(_lastUploadPhotoPath).delete();
                    getMessageHandler().sendEmptyMessage(1);
                }
            });
            _onPostThread.start();
        } else {
            if (ActivityCompat.checkSelfPermission(Unity.Inst.getActivity(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePhotoUseCamera();
            } else {
                // Code 3 matches the check in onRequestPermissionsResult, which gets the answer
                // because the fragment asks.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
            }
        }
    }

    private void takePhotoUseCamera () {
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            // A random UUID name gives each capture its own file, for example "<uuid>_upload.png"
            // under the app's external Pictures directory.
            String photoFileName = String.valueOf(UUID.randomUUID());
            File storageDir = Unity.Inst.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = new File(storageDir, photoFileName + "_upload.png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(Unity.Inst.getActivity(),
                        "FPCWebView.fileProvider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                Uri uri = Uri.fromFile(photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // The path is stored before launching so that onActivityResult can find the file the
            // camera wrote.
            _currentPhotoPath = photoFile.getAbsolutePath();
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            cancelUploadMessage();
        }
    }

    /**
     * Select a photo from album.
     */
    private void selectPictureInAlbum(String type) {
        if (type == null) {
            type = "image/*";
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        // The chooser has an empty title, and its result comes back under REQUEST_CODE_ALBUM.
        startActivityForResult(Intent.createChooser(intent, ""), REQUEST_CODE_ALBUM);
    }

    /**
     * Answers each pending callback with null, which the WebView treats as a cancel, and clears it
     * so that it is answered only once.
     */
    private void cancelUploadMessage() {
        if (_uploadMessageCallback != null) {
            _uploadMessageCallback.onReceiveValue(null);
            _uploadMessageCallback = null;
        }
        if (_uploadMessageAboveLCallback != null) {
            _uploadMessageAboveLCallback.onReceiveValue(null);
            _uploadMessageAboveLCallback = null;
        }
    }
}
