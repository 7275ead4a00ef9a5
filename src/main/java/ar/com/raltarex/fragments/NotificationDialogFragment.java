/*
 * Shows one stored notification in a title-less dialog and lets the user open its attached file
 * through the system download manager. The fragment receives only the notification's id and
 * reloads the record from the app database in onCreate, so onCreateView can assume it is present.
 * Tapping the file indicator calls openFile, which asks getDownloadedFileUri for a finished
 * download. The first tap enqueues the download and saves the download id as the notification's
 * source id. Later taps read that download's status to open the file, report progress or start
 * over, and the stored source id is the state that links one tap to the next.
 */
package ar.com.raltarex.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.recyclerview.DexApplication;
import android.support.v7.recyclerview.R;
import ar.com.raltarex.db.Notification;
import ar.com.raltarex.services.AppUtils;

import com.squareup.picasso.Picasso;

import java.io.File;

public class NotificationDialogFragment extends DialogFragment {

    public static final String TAG = NotificationDialogFragment.class.getSimpleName();

    private Notification notification;

    /**
     * Only the id goes into the arguments, so the notification must already be saved, and the
     * record is reloaded whenever the dialog is recreated.
     */
    public static NotificationDialogFragment newInstance(Notification notification) {
        NotificationDialogFragment fragment = new NotificationDialogFragment();

        Bundle args = new Bundle();
        args.putLong("notificationId", notification.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() == null)
            throw new IllegalArgumentException("Missing arguments on " + TAG + " initialization");

        // With no stored id getLong returns 0, and a lookup that finds nothing stops creation with
        // an exception.
        long notificationId = getArguments().getLong("notificationId");
        DexApplication app = (DexApplication)getActivity().getApplication();
        notification = app.getDatabase().getNotificationDao().load(notificationId);
        if(notification == null)
            throw new NullPointerException("Notification not found");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feature is requested before the layout is inflated into the dialog's window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_dialog_notification, container);

        int color;
        // A service tied to a contact uses the contact's int color; otherwise the company color
        // string is parsed, for example "#3F51B5".
        if(notification.getService().hasContact())
            color = notification.getService().getContact().getColor();
        else
            color = Color.parseColor(notification.getService().getCompany().getColor());

        TextView name = (TextView)rootView.findViewById(R.id.name);
        name.setBackgroundColor(color);
        // AppUtils.contrastingColor picks the text color from that same background color.
        name.setTextColor(AppUtils.contrastingColor(color));

        TextView description = (TextView)rootView.findViewById(R.id.description);
        TextView filename = (TextView)rootView.findViewById(R.id.file);

        name.setText(notification.getService().getName());

        if(notification.getText() != null)
            description.setText(notification.getText());

        TextView title = (TextView)rootView.findViewById(R.id.title);
        title.setText(notification.getTitle());

        View fileIndicator = rootView.findViewById(R.id.fileExists);
        // The file row is shown only when there is a file name and a non-empty download URL;
        // otherwise it is removed from the layout.
        if(notification.getFileName() != null && !notification.getFullFileUrl().isEmpty()) {
            filename.setText(notification.getFileName());
            fileIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFile(notification);
                }
            });
            fileIndicator.setVisibility(View.VISIBLE);
        } else {
            fileIndicator.setVisibility(View.GONE);
        }

        String companyCoverUrl;
        if(notification.getService().hasContact())
            companyCoverUrl = notification.getService().getContact().getResolvedCoverUrl();
        else
            companyCoverUrl = notification.getService().getCompany().getCoverFullUrl();
        ImageView coverImage = (ImageView)rootView.findViewById(R.id.cover);
        // fit and centerCrop scale the cover to the image view's measured size and crop the
        // overflow.
        Picasso.with(getActivity()).load(companyCoverUrl).fit().centerCrop().into(coverImage);

        return rootView;
    }

    private void openFile(final Notification notification) {
        // A null Uri means a download was just started or is still running, so this tap opens
        // nothing and a later tap is needed.
        Uri file = getDownloadedFileUri(notification);

        if (file != null) {
            File f = new File(notification.getFileName());
            // This keeps the text from the last dot onward, for example "report.pdf" gives ".pdf".
            // A name with no dot is kept whole, and has no extension.
            String shortFileName = f.getName().substring(Math.max(0, f.getName().lastIndexOf(".")));
            String extension = MimeTypeMap.getFileExtensionFromUrl(shortFileName);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null)
                type = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(file, type);

            // A chooser lets the user pick the viewer each time, and if starting it throws, the
            // exception is caught and the tap has no effect.
            Intent chooserIntent = Intent.createChooser(intent, null);
            try {
                startActivity(chooserIntent);
            } catch (Exception e) {
            }
        }
    }

    private void downloadFile(final Notification notification) {
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The URL passes through AppUtils.ensureHttpScheme before it is parsed for the request.
        String fileToDownload = AppUtils.ensureHttpScheme(notification.getFullFileUrl());

        // The file goes to the public Downloads folder under the notification's file name, and a
        // system notification stays visible through completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileToDownload))
                .setTitle(notification.getFileName())
                .setDescription(getActivity().getString(R.string.download_notification_title))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, notification.getFileName());
        request.allowScanningByMediaScanner();
        // enqueue returns the id the download manager uses for this request.
        long downloadID = dm.enqueue(request);

        Toast.makeText(getActivity(), getString(R.string.toast_downloading_file), Toast.LENGTH_SHORT).show();

        DexApplication app = (DexApplication)getActivity().getApplication();
        // Saving the id as source id and persisting it lets getDownloadedFileUri find this
        // download on the next tap.
        notification.setSourceId(downloadID);
        app.getDatabase().update(notification);
    }

    private Uri getDownloadedFileUri(final Notification notification) {
        Uri file = null;

        // A null or zero source id means no download has been started for this notification yet.
        if (notification.getSourceId() == null || notification.getSourceId() == 0) {
            downloadFile(notification);
            return null;
        }

        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(notification.getSourceId());
        Cursor c = dm.query(q);

        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // The content Uri comes from the download manager, while the existence check below
                // uses the file path from COLUMN_LOCAL_URI.
                file = dm.getUriForDownloadedFile(notification.getSourceId());
                File f = new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                // check if the file have been deleted
                if (!f.exists()) {
                    file = null;
                    // delete from download manager and re-download
                    dm.remove(notification.getSourceId());
                    downloadFile(notification);
                }
            } else if (status == DownloadManager.STATUS_RUNNING) {
                // A running download is left alone and only reported to the user.
                Toast.makeText(getActivity(), getString(R.string.toast_download_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                // Any other status, such as pending, paused or failed, discards the old entry and
                // enqueues a new download.
                dm.remove(notification.getSourceId());
                downloadFile(notification);
            }
        } else {
            // the download manager no longer knows this id: forget it and download again
            DexApplication app = (DexApplication)getActivity().getApplication();
            notification.setSourceId(null);
            app.getDatabase().update(notification);

            downloadFile(notification);
        }
        // The cursor is closed on every branch before returning, and file is non-null only for a
        // successful download whose file still exists.
        c.close();

        return file;
    }

}
