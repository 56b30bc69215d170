/*
 * Lets the user pick a profile avatar from a dialog of sources: a camera capture, a gallery pick,
 * the profile image of a connected service, or a reset to the default picture. The chosen value is
 * kept in the first slot of avatarUrls, which is handed to the next instance across configuration
 * changes and drawn into the avatar view by refreshAvatarImage on each start. Camera and gallery
 * results return through onActivityResult, where the image is loaded at 256 by 256, compressed to
 * JPEG and uploaded. The upload's returned result string becomes the new avatar URL.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.Load;
import flipboard.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

public abstract class ChooseAvatarActivity extends FlipboardActivity {
    /**
     * Output uri of the camera capture, saved in the instance state so it is still known if the
     * activity is recreated before the result arrives; onActivityResult falls back to it when the
     * result carries no data uri.
     */
    Uri photoUri = null;
    Log log = Log.getLog("avatar chooser");
    /**
     * Single-slot array holding the current avatar URL: an empty string means the default picture,
     * and null means no Flipboard account supplied one.
     */
    protected String[] avatarUrls;

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Passes the current avatar array to the next instance after a configuration change, where
        // onCreate picks it up, so a chosen or uploaded avatar is not lost.
        return this.avatarUrls;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.photoUri = savedInstanceState.getParcelable("photoUri");
        }
        // Reuse the array from a previous instance; only on a fresh start is it rebuilt from the
        // Flipboard account's profile image, leaving the slot null when there is no such account.
        this.avatarUrls = (String[]) getLastCustomNonConfigurationInstance();
        if (this.avatarUrls == null) {
            this.avatarUrls = new String[1];
            Account account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
            if (account != null) {
                this.avatarUrls[0] = account.userService.getProfileImage();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraw on each start so the view matches avatarUrls, including a value carried over from
        // a previous instance.
        refreshAvatarImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", this.photoUri);
    }

    public void choosePicture(View view) {
        this.log.debug("choose image");
        // list holds the row labels and list2 the matching icons, either a drawable resource id
        // (Integer) or an image URL (String); both must stay index-aligned, because getView and
        // onItemSelected read them by the same position.
        final List list = new ArrayList();
        final List list2 = new ArrayList();
        list.add(getString(R.string.choose_avatar_twitter));
        list2.add(Integer.valueOf(R.drawable.avatar_facebook));
        list.add(getString(R.string.choose_avatar_facebook));
        list2.add(Integer.valueOf(R.drawable.avatar_twitter));
        // Count of fixed rows before the service rows, here 2; onItemSelected subtracts it to map
        // a row back to arrayList, so row 3 gives arrayList.get(1).
        final int size = list.size();
        List accountServices = FlipboardManager.getAccountServices();
        final List arrayList = new ArrayList();
        Iterator it = accountServices.iterator();
        // Offer the profile image of every connected service except Flipboard itself
        while (it.hasNext()) {
            ConfigService configService = (ConfigService) it.next();
            if (this.flipboardManager.getUser().getAccount(configService.id).userService.getProfileImage() != null && !"flipboard".equalsIgnoreCase(configService.getName())) {
                arrayList.add(configService);
            }
        }
        // Each qualifying service adds a label of its name followed by the account name in
        // parentheses, with its profile image URL as the icon.
        it = arrayList.iterator();
        while (it.hasNext()) {
            ConfigService configService = (ConfigService) it.next();
            Account account = this.flipboardManager.getUser().getAccount(configService.id);
            this.log.debug("Adding image %s for service %s", account.userService.getProfileImage(), configService.getName());
            list.add(Format.format("%s (%s)", configService.getName(), account.getName()));
            list2.add(account.userService.getProfileImage());
        }
        // Added after the service rows so it is the final row; onItemSelected treats index
        // list.size() - 1 as the reset to the default avatar.
        list.add(getString(R.string.choose_avatar_google));
        list2.add(Integer.valueOf(R.drawable.avatar_google));
        FLAlertDialogFragment fLAlertDialogFragment = new FLAlertDialogFragment();
        fLAlertDialogFragment.setTitle(R.string.choose_avatar_title);
        fLAlertDialogFragment.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                return (long) position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every position; convertView is not reused.
                LinearLayout linearLayout = (LinearLayout) View.inflate(ChooseAvatarActivity.this, R.layout.dialog_choose_avatar_row, null);
                // Only one of the two image views is shown: a resource id is set into imageView_2,
                // while a URL is loaded as an avatar into imageView2.
                if (list2.get(position) instanceof Integer) {
                    ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imageView_2);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(((Integer) list2.get(position)).intValue());
                    linearLayout.findViewById(R.id.imageView2).setVisibility(View.GONE);
                } else if (list2.get(position) instanceof String) {
                    ImageView imageView2 = (ImageView) linearLayout.findViewById(R.id.imageView2);
                    imageView2.setVisibility(View.VISIBLE);
                    Load.createLoader(imageView2.getContext()).asAvatar().load((String) list2.get(position)).into(imageView2);
                    linearLayout.findViewById(R.id.imageView_2).setVisibility(View.GONE);
                }
                ((TextView) linearLayout.findViewById(R.id.choose_avatar_row_text)).setText((CharSequence) list.get(position));
                return linearLayout;
            }
        };
        fLAlertDialogFragment.responseListener = new FLDialogAdapter() {
            @Override
            public final void onItemSelected(DialogFragment dialog, int itemIndex) {
                // Row 0 starts a camera capture, row 1 a gallery pick, the final row resets to the
                // default picture, and any other row takes a service's profile image.
                if (itemIndex == 0) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The capture goes to a timestamped JPEG under avatar_images, exposed through
                    // the FileProvider; if the file can't be created, no output extra is set and
                    // photoUri keeps its previous value.
                    File file = AndroidUtil.createFile(ChooseAvatarActivity.this.getApplicationContext(), "avatar_images", System.currentTimeMillis() + ".jpg");
                    if (file != null) {
                        ChooseAvatarActivity.this.photoUri =
                                FileProvider.getUriForFile(ChooseAvatarActivity.this.getApplicationContext(), ChooseAvatarActivity.this.getApplicationContext().getResources().getString(R.string.file_provider_authority), file);
                        intent.putExtra("output", ChooseAvatarActivity.this.photoUri);
                    }
                    // Let every camera app that can handle the intent write to the output uri
                    for (ResolveInfo packageName : ChooseAvatarActivity.this.getApplicationContext().getPackageManager().queryIntentActivities(intent, 65536)) {
                        ChooseAvatarActivity.this.getApplicationContext().grantUriPermission(packageName.activityInfo.packageName, ChooseAvatarActivity.this.photoUri, 3);
                    }
                    // Started from the dialog's host activity, so the result comes back to
                    // onActivityResult under request code 8281.
                    dialog.getActivity().startActivityForResult(intent, 8281);
                } else if (itemIndex == 1) {
                    Intent pickImageIntent = new Intent();
                    pickImageIntent.setFlags(524288);
                    pickImageIntent.setType("image/*");
                    pickImageIntent.setAction("android.intent.action.GET_CONTENT");
                    // Request code 8282 marks a gallery pick for onActivityResult.
                    dialog.getActivity().startActivityForResult(pickImageIntent, 8282);
                } else if (itemIndex == list.size() - 1) {
                    // An empty URL stands for the default avatar, so the default drawable is set
                    // directly instead of loading anything.
                    ChooseAvatarActivity.this.avatarUrls[0] = "";
                    ((ImageView) ChooseAvatarActivity.this.findViewById(R.id.avatar)).setImageResource(R.drawable.avatar_default);
                } else {
                    // Entries after the fixed ones belong to the connected services
                    ConfigService configService = (ConfigService) arrayList.get(itemIndex - size);
                    Account account = ChooseAvatarActivity.this.flipboardManager.getUser().getAccount(configService.id);
                    // A service choice uses that service's profile image URL as is; nothing is
                    // uploaded for it.
                    ChooseAvatarActivity.this.avatarUrls[0] = account.userService.getProfileImage();
                    ImageView imageView = (ImageView) ChooseAvatarActivity.this.findViewById(R.id.avatar);
                    Load.createLoader(imageView.getContext()).asAvatar().load(ChooseAvatarActivity.this.avatarUrls[0]).into(imageView);
                }
                ChooseAvatarActivity.this.log.debug("Item %d clicked", Integer.valueOf(itemIndex));
            }
        };
        fLAlertDialogFragment.show(getSupportFragmentManager(), "source");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        super.onActivityResult(requestCode, resultCode, results);
        // The write grant on the capture uri is revoked as soon as the camera returns, whatever
        // the result code.
        if (requestCode == 8281) {
            getApplicationContext().revokeUriPermission(this.photoUri, 3);
        }
        if (resultCode == Activity.RESULT_OK && (requestCode == 8281 || requestCode == 8282)) {
            // A gallery pick delivers its uri in the result data; when there is no data uri, as
            // for a capture written to photoUri, the saved photoUri is used.
            Uri data = (results == null || results.getData() == null) ? this.photoUri : results.getData();
            if (data != null) {
                // Scale the picked image down and upload it as the new avatar
                Observable bitmapObservable = Load.createLoader(this).load(data.toString()).resize(256, 256).bitmapObservable(Schedulers.computation());
                SubscriberAdapter uploadSubscriber = new SubscriberAdapter() {
                    @Override
                    public void onNext(Object loadedBitmap) {
                        Bitmap bitmap = (Bitmap) loadedBitmap;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // JPEG at quality 85; the resulting bytes are what uploadImage sends with
                        // the image/jpeg type.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
                        byte[] toByteArray = byteArrayOutputStream.toByteArray();
                        final ChooseAvatarActivity activity = ChooseAvatarActivity.this;
                        Flap.TypedResultObserver uploadObserver = new Flap.TypedResultObserver() {
                            @Override
                            public final void notifySuccess(Object result) {
                                Map map = (Map) result;
                                activity.log.debug("Upload successful, result: %s", JavaUtil.getString(map, "result"));
                                // The server's result string becomes the avatar URL, which
                                // refreshAvatarImage then loads on the main thread before the
                                // loading indicator is hidden.
                                activity.avatarUrls[0] = JavaUtil.getString(map, "result");
                                FlipboardManager flipboardManager = activity.flipboardManager;
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.refreshAvatarImage();
                                        activity.hideLoadingIndicator();
                                    }
                                });
                            }

                            @Override
                            public final void notifyFailure(String reason) {
                                activity.log.debug("upload failed: %s", reason);
                                FlipboardManager flipboardManager = activity.flipboardManager;
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.hideLoadingIndicator();
                                    }
                                });
                            }
                        };
                        // The loading indicator is shown before the upload starts; the success and
                        // failure paths both hide it again.
                        FlipboardManager.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                activity.getLoadingIndicator().show();
                            }
                        });
                        activity.flipboardManager.uploadImage(toByteArray, "image/jpeg", uploadObserver);
                    }

                    @Override
                    public void onError(Throwable e) {
                        FlipboardManager flipboardManager = ChooseAvatarActivity.this.flipboardManager;
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ChooseAvatarActivity.this.hideLoadingIndicator();
                                ChooseAvatarActivity.this.getToast().showWithIcon(R.drawable.toast_error, ChooseAvatarActivity.this.getString(R.string.upload_avatar_failed));
                            }
                        });
                    }
                };
                bitmapObservable.subscribe(uploadSubscriber);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives this activity an empty options menu.
        return true;
    }

    /**
     * Loads avatarUrls[0] as an avatar into the avatar view with the default picture as
     * placeholder; nothing happens when the current layout has no avatar view.
     */
    final void refreshAvatarImage() {
        ImageView imageView = (ImageView) findViewById(R.id.avatar);
        if (imageView != null) {
            Load.createLoader(imageView.getContext()).asAvatar().placeholder(R.drawable.avatar_default).load(this.avatarUrls[0]).into(imageView);
        }
    }
}
