/*
 * Lets the user create a lock user from a name, typed or filled in from a preset relation label,
 * plus an optional photo from the camera or the gallery, and saves both when Done is tapped. One
 * timestamp, taken when the fragment object is built, keys the camera's temporary file, the stored
 * image and the new User row. Photo results come back through onActivityResult and are rotated on
 * a worker thread by matrixAndSavePhoto, which keeps the result in matrixBitmap.
 * saveDataInDatabase inserts the row on another thread, then on the UI thread stores matrixBitmap
 * under the timestamp and pops the back stack. Camera and gallery launches need runtime
 * permissions; each is asked in the app first and after that through the app's system settings
 * page.
 */
package com.seltedor.i_lock.ui.UserManagement;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.DBGetAndSet;
import com.seltedor.i_lock.data.LockSQLiteHelper;
import com.seltedor.i_lock.data.SavedData;
import com.seltedor.i_lock.data.object.User;
import com.seltedor.i_lock.data.value.DeviceDb;
import com.seltedor.i_lock.data.value.TempDb;
import com.seltedor.i_lock.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every clickable view in the layout shares this one listener, and onClick switches on the view id
 * to decide what to do.
 */
public class AddUserFragment extends Fragment implements View.OnClickListener
{
    private ImageView iv_Back_AddUser;
    private TextView tv_Husband_AddUser, tv_Wife_AddUser, tv_Father_AddUser, tv_Mother_AddUser,
            tv_Son_AddUser, tv_Daughter_AddUser, tv_Grandmother_AddUser, tv_Grandfather_AddUser;
    private EditText et_Name_AddUser;
    private Button bt_Done_AddUser;

    private ImageView iv_UserPhoto_AddUser;

    /**
     * Set once per fragment instance and never changed. Taking a second photo therefore reuses the
     * same file name and image key, so it replaces the first rather than adding another.
     */
    private long timestampBuild = System.currentTimeMillis();//为每个用户建立一个时间戳

    /**
     * These two request codes are how onActivityResult tells a camera result from a gallery
     * result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;//拍摄相片
    private static final int REQUEST_IMAGE_ALBUM = 2;//从相册中选取相片
    /**
     * Null means no photo has been chosen. It is written by the worker thread in
     * matrixAndSavePhoto and read on the UI thread by removePhoto and saveDataInDatabase.
     */
    private Bitmap matrixBitmap;//待保存的图片
    /**
     * These flags start false with each new fragment instance, so on each visit to this screen the
     * first request for a permission is made in the app.
     */
    private boolean isCameraAsked = false, isStorageAsked = false;//本画面是否已请求过权限


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SavedData.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_add_user, container, false);

        iv_UserPhoto_AddUser = view.findViewById(R.id.iv_UserPhoto_AddUser);
        iv_Back_AddUser = view.findViewById(R.id.iv_Back_AddUser);
        tv_Husband_AddUser = view.findViewById(R.id.tv_Husband_AddUser);
        tv_Wife_AddUser = view.findViewById(R.id.tv_Wife_AddUser);
        tv_Father_AddUser = view.findViewById(R.id.tv_Father_AddUser);
        tv_Mother_AddUser = view.findViewById(R.id.tv_Mother_AddUser);
        tv_Son_AddUser = view.findViewById(R.id.tv_Son_AddUser);
        tv_Daughter_AddUser = view.findViewById(R.id.tv_Daughter_AddUser);
        tv_Grandmother_AddUser = view.findViewById(R.id.tv_Grandmother_AddUser);
        tv_Grandfather_AddUser = view.findViewById(R.id.tv_Grandfather_AddUser);
        et_Name_AddUser = view.findViewById(R.id.et_Name_AddUser);
        bt_Done_AddUser = view.findViewById(R.id.bt_Done_AddUser);

        iv_UserPhoto_AddUser.setOnClickListener(this);
        iv_Back_AddUser.setOnClickListener(this);
        tv_Husband_AddUser.setOnClickListener(this);
        tv_Wife_AddUser.setOnClickListener(this);
        tv_Father_AddUser.setOnClickListener(this);
        tv_Mother_AddUser.setOnClickListener(this);
        tv_Son_AddUser.setOnClickListener(this);
        tv_Daughter_AddUser.setOnClickListener(this);
        tv_Grandmother_AddUser.setOnClickListener(this);
        tv_Grandfather_AddUser.setOnClickListener(this);
        bt_Done_AddUser.setOnClickListener(this);
        et_Name_AddUser.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on every edit, so Done stays disabled while the name is empty or only
                // spaces. For example, "  " trims to "" and disables the button.
                bt_Done_AddUser.setEnabled(!s.toString().trim().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });


        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Sets the starting state before any edit happens. This check does not trim, but the Done
        // case in onClick checks the trimmed text again, so a name of only spaces still gets the
        // empty-name toast.
        bt_Done_AddUser.setEnabled(!et_Name_AddUser.getText().toString().equals(""));
    }


    @Override
    public void onClick(View view)
    {
        // Each preset label replaces the whole name with its string resource; the resulting text
        // change then goes through the TextWatcher and enables Done.
        switch (view.getId())
        {
            case R.id.iv_UserPhoto_AddUser:
                showPhotoEditDialog();
                break;
            case R.id.iv_Back_AddUser:
                // Going back saves nothing: no user row is inserted and the chosen photo is not
                // stored.
                Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                break;
            case R.id.tv_Husband_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_husband));
                break;
            case R.id.tv_Wife_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_wife));
                break;
            case R.id.tv_Father_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_father));
                break;
            case R.id.tv_Mother_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_mother));
                break;
            case R.id.tv_Son_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_son));
                break;
            case R.id.tv_Daughter_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_daughter));
                break;
            case R.id.tv_Grandmother_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_grandmother));
                break;
            case R.id.tv_Grandfather_AddUser:
                et_Name_AddUser.setText(getString(R.string.text_view_grandfather));
                break;
            case R.id.bt_Done_AddUser:
                // The saved name is trimmed, so " Mom " is stored as "Mom". The user row gets the
                // current DeviceDb.targetDevice and the same timestamp that keys the photo.
                if (et_Name_AddUser.getText().toString().trim().isEmpty())
                    Toast.makeText(getActivity(), getString(R.string.toast_user_name_empty), Toast.LENGTH_SHORT).show();
                else
                    saveDataInDatabase(new User(
                            et_Name_AddUser.getText().toString().trim(),
                            DeviceDb.targetDevice,
                            timestampBuild));
                break;
            default:
                break;
        }
    }

    /**
     * 将新用户写入数据库
     */
    private void saveDataInDatabase(User user)
    {
        // The activity is captured before the thread starts so that both the worker and the UI
        // callback still have it even if the fragment detaches while the insert runs.
        final Activity activity = getActivity();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A new helper and database handle are opened for each save and closed right after
                // the single insert.
                SQLiteDatabase db = new LockSQLiteHelper(activity).getWritableDatabase();
                db.insert("User", null, DBGetAndSet.setUser(user));

                db.close();

                // The toast, the photo save and the navigation must touch the UI, so they are sent
                // back to the main thread once the insert has finished.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(activity, activity.getString(R.string.toast_insert_success), Toast.LENGTH_SHORT).show();
                        // The photo is written only after the insert and only if one was chosen,
                        // under the same timestamp key as the user; with no photo nothing is
                        // saved. If the user has left meanwhile, both are still saved and only the
                        // navigation is skipped.
                        if (matrixBitmap != null)
                            ImageUtil.saveImage(activity, matrixBitmap, String.valueOf(timestampBuild));
                        if (!isAdded()) return;
                        Navigation.findNavController(getActivity(), R.id.user_management_fragment).popBackStack();
                    }
                });
            }
        }).start();
    }

    /**
     * 弹出照片编辑对话框
     */
    private void showPhotoEditDialog()
    {
        // The dialog gets a custom layout, a transparent background and bottom gravity. Every
        // option closes it after running its action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.dialog_photo, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The window is set up after create() and before show(); create() is what makes the
        // dialog's window available to change.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();

        TextView tv_RemoveCurrentPhoto,tv_TakePhoto,tv_ChooseFromLibrary,tv_Cancel;

        tv_RemoveCurrentPhoto = view.findViewById(R.id.tv_RemoveCurrentPhoto_DialogPhoto);
        tv_TakePhoto = view.findViewById(R.id.tv_TakePhoto_DialogPhoto);
        tv_ChooseFromLibrary = view.findViewById(R.id.tv_ChooseFromLibrary_DialogPhoto);
        tv_Cancel = view.findViewById(R.id.tv_Cancel_DialogPhoto);

        tv_RemoveCurrentPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                removePhoto();
                dialog.dismiss();
            }
        });
        tv_TakePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                takePhoto();
                dialog.dismiss();
            }
        });
        tv_ChooseFromLibrary.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectPhoto();
                dialog.dismiss();

            }
        });
        tv_Cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除已选择的照片
     */
    private void removePhoto()
    {
        // The stored image under the timestamp key is deleted only when a photo is being held. The
        // placeholder image and the success toast are shown even when there was nothing to remove.
        if (matrixBitmap != null)
        {
            ImageUtil.deleteImage(getActivity(), String.valueOf(timestampBuild));
            matrixBitmap = null;
        }
        iv_UserPhoto_AddUser.setImageResource(R.drawable.homepage_photo_default);
        Toast.makeText(getActivity(), getString(R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * 拍摄照片并保存照片至设备
     */
    private void takePhoto()
    {
        // Taking a photo needs all three permissions. The camera writes straight into the app's
        // files directory through a FileProvider URI with the authority "photo".
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app on the device can handle the capture intent, the method returns without
            // any message and without setting the picture flag.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null)
                return;
            //建立临时文件暂存位置
            File temp = new File(getActivity().getFilesDir() + File.separator + timestampBuild + ".png");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "photo", temp));
            // The flag is set before leaving for the other app and is cleared in onActivityResult.
            TempDb.isTakingPicture = true;
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else
        {
            // Each call asks for at most one group of permissions, camera first. Storage is asked
            // only on a later tap, once the camera permission has been granted.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                askCameraPermission();
            else
                askFileReadWritePermission();

        }
    }

    /**
     * 照片选择
     */
    private void selectPhoto()
    {
        // Picking from the gallery needs only the two storage permissions, not the camera.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            TempDb.isTakingPicture = true;
            startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
        } else
            askFileReadWritePermission();
    }

    /**
     * 请求相机权限、
     * 若权限被拒绝询问是否进入设置页打开权限。
     */
    private void askCameraPermission()
    {
        // The rationale flag is false before the first request as well as after "don't ask again",
        // so the first ask on this screen is made in the app; after that a false flag means the
        // user chose not to be asked again, and the app's settings page opens instead.
        if (!isCameraAsked || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.CAMERA))
        {
            isCameraAsked = true;
            // Camera requests use request code 101 and storage requests use 102.
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 101);
        } else
        {
            // 否则,建议用户手动打开相应的权限
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens the settings page of this app in particular.
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(intent);
        }
    }

    /**
     * 请求书写权限
     * 若权限被拒绝询问是否进入设置页打开权限。
     */
    private void askFileReadWritePermission()
    {
        // The first ask on this screen is made in the app; after that both storage rationale
        // flags must be true for the in-app request, otherwise the settings page opens.
        if (!isStorageAsked || (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)))
        {
            isStorageAsked = true;
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 102);
        } else
        {
            // 否则,建议用户手动打开相应的权限
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(intent);
        }
    }

    /**
     * 从照相机或相册返回时将拍照标志置false，并处理所得照片
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared for both request codes whatever the result code is, so a cancelled
        // capture or pick clears it as well.
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_ALBUM)
            TempDb.isTakingPicture = false;
        //从照相机界面返回
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK)
        {
            // Camera path: the capture app has already written the photo file. The angle is read
            // from that file's path, and the bitmap is loaded through ImageUtil under the same
            // timestamp key, all off the UI thread.
            final Activity activity = getActivity();
            new Thread(() ->
            {
                //读取照片角度
                float rotateAngle = ImageUtil.pathGetAngle(activity.getFilesDir().getAbsolutePath()
                        + File.separator + timestampBuild + ".png");
                Bitmap bitmapResult = ImageUtil.loadImage(activity, String.valueOf(timestampBuild));
                matrixAndSavePhoto(activity, bitmapResult, rotateAngle);
            }).start();
        }

        //从相册界面返回
        if (requestCode == REQUEST_IMAGE_ALBUM && resultCode == Activity.RESULT_OK)
        {
            // Gallery path: the stream is decoded on the UI thread. An IOException is printed and
            // leaves the bitmap null, and an image that cannot be decoded also gives null; in both
            // cases the method returns and the current photo stays as it is.
            Bitmap bitmap = null;
            try
            {
                InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            if (bitmap == null) return;
            Bitmap finalBitmap = bitmap;
            final Activity activity = getActivity();
            new Thread(() ->
            {
                // The rotation angle for a gallery image is read from its content URI instead of a
                // file path.
                float rotateAngle = ImageUtil.uriGetAngle(activity, data.getData());
                matrixAndSavePhoto(activity, finalBitmap, rotateAngle);
            }).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理照片旋转问题，
     * 存入待保存的图片并以圆角显示。
     */
    private void matrixAndSavePhoto(Activity activity, Bitmap bitmapResult, float rotateAngle)
    {
        // Called from a worker thread with the activity taken before it started; matrixBitmap
        // holds the unrounded rotated image that saveDataInDatabase later stores, and only the
        // view shows the round copy.
        matrixBitmap = ImageUtil.matrixPhotos(activity, bitmapResult, String.valueOf(timestampBuild), rotateAngle);
        // If the fragment is no longer added, the view is not updated, but matrixBitmap keeps the
        // processed photo.
        activity.runOnUiThread(() ->
        {
            if (!isAdded()) return;
            iv_UserPhoto_AddUser.setImageBitmap(ImageUtil.toRoundBitmap(matrixBitmap));
        });
    }


    /**
     * 获取图片的信息，宽、高与角度
     */
    private String getPhotoInfo(Bitmap bitmap, float angle)
    {
        return "宽度" + bitmap.getWidth() +
                "  高度" + bitmap.getHeight() +
                "  角度" + angle;
    }
}
