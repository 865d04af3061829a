/*
 * Lets the user edit a driver's profile, starting from a JSON string passed in the ARG_DATA extra.
 * onCreate fills the form, the picker handlers store chosen values in view tags, and
 * onSubmitClicked sends the name, the phone, those tags and an optional new head image through
 * Api.EditDriver, closing the screen on success. A new head image starts from a context menu: the
 * camera writes to faceTmpFile or the gallery returns a URI. Either one then goes through a square
 * crop, and the cropped bitmap lands in bmHead.
 */
package melvelix.com.mechcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import melvelix.com.mechcard.utils.Api;
import melvelix.com.mechcard.utils.UiUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileDriverActivity extends AppCompatActivity {

    public static final String ARG_DATA = "arg_data";

    private JSONObject data;
    private EditText etName, etPhone;
    private TextView tvSex, tvBirthday, tvDrivedate, tvCarno;
    /**
     * Cropped head image waiting to be uploaded; it is null until a crop result arrives, and it is
     * passed to EditDriver either way.
     */
    private Bitmap bmHead;

    /**
     * These request codes also serve as the context menu item ids.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    /**
     * Camera output file, restored from saved state in onCreate and deleted after a crop result.
     */
    private File faceTmpFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) faceTmpFile = (File) savedInstanceState.getSerializable("faceTmpFile");

        setContentView(R.layout.activity_profile_driver);
        // A missing or unparsable extra leaves an empty object, so every form field just stays
        // blank.
        try {
            data = new JSONObject(getIntent().getStringExtra(ARG_DATA));
        } catch (Exception e) {
            data = new JSONObject();
        }

        etName = (EditText) findViewById(R.id.et_name);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);
        tvDrivedate = (TextView) findViewById(R.id.tv_drivedate);
        tvCarno = (TextView) findViewById(R.id.tv_carno);

        etName.setText(data.optString("name"));
        etPhone.setText(data.optString("mobile"));
        if(data.has("sex")) {
            // Prefilled values set text but no tag, so an untouched sex, date or car is passed to
            // EditDriver as null.
            tvSex.setText(getResources().getStringArray(R.array.arr_sex)[data.optInt("sex")]);
        }
        if(data.has("birthday")) {
            // The eight-digit string gets dashes, inserting at index 6 before index 4 so that the
            // first insert does not shift the second: 12345678 becomes 1234-56-78.
            tvBirthday.setText(new StringBuffer(data.optString("birthday")).insert(6, '-').insert(4, '-'));
        }
        if(data.has("driveDate")) {
            tvDrivedate.setText(new StringBuffer(data.optString("driveDate")).insert(6, '-').insert(4, '-'));
        }
        if(data.optJSONObject("car") != null) {
            tvCarno.setText(data.optJSONObject("car").optString("carNo"));
        }

        // Api builds the image URL; the default face shows until the load finishes.
        Glide.with(this).load(Api.GetImageUrl(data.optString("image"), true))
                .placeholder(R.mipmap.ic_defface).centerCrop().into((ImageView) findViewById(R.id.iv_image));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for the camera's answer, which may come to a new instance of this screen.
        outState.putSerializable("faceTmpFile", faceTmpFile);
    }

    /**
     * Shared by both date rows. The clicked view is searched for the birthday text first, then for
     * the drive date, and nothing happens if neither is inside it.
     */
    public void onSelectDate(final View view) {
        TextView tmp = (TextView) view.findViewById(R.id.tv_birthday);
        if(tmp == null)
            tmp = (TextView) view.findViewById(R.id.tv_drivedate);
        if(tmp != null)
            UiUtils.NewDatePickDialog(this, tmp, null);
    }

    public void onSelectSex(final View view) {
        new AlertDialog.Builder(this).setTitle("选择性别").setItems(R.array.arr_sex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txt = getResources().getStringArray(R.array.arr_sex)[which];
                TextView tv = (TextView) findViewById(R.id.tv_sex);
                tv.setText(txt);
                // The index in the sex array is the value that gets submitted.
                tv.setTag(which);
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Lists the cars of the record's ownerId by number; picking one stores its id in the tag for
     * submit. A failed request shows nothing.
     */
    public void onSelectCar(final View view) {
        Api.GetCarList(this, data.optInt("ownerId"), new Api.IListener<JSONArray>() {
            @Override
            public boolean onResult(boolean succ, String msg, final JSONArray obj) {
                if(succ) {
                    final String[] carnos = new String[obj.length()];
                    for(int i=0; i < obj.length(); i ++) {
                        carnos[i] = obj.optJSONObject(i).optString("carNo");
                    }
                    new AlertDialog.Builder(ProfileDriverActivity.this).setItems(carnos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            JSONObject o = obj.optJSONObject(i);
                            tvCarno.setTag(o.optInt("id"));
                            tvCarno.setText(o.optString("carNo"));
                        }
                    }).show();
                }
                return true;
            }
        });
    }

    /**
     * Registering only around this call opens the menu once and keeps later long presses on the
     * view from opening it.
     */
    public void onSelectImage(final View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void onSubmitClicked(View view) {
        String name = etName.getText().toString();
        String mobile = etPhone.getText().toString();
        if(TextUtils.isEmpty(name)) { UiUtils.ShowToast(this, getString(R.string.pd_errname)); return; }
        if(TextUtils.isEmpty(mobile)) { UiUtils.ShowToast(this, getString(R.string.pd_errphone)); return; }
        // An unchanged phone number is sent as null.
        if(mobile.equals(data.optString("mobile"))) mobile = null;

        UiUtils.ShowWaitDialog(this);
        Api.EditDriver(this, new Api.IListener<JSONObject>() {
            @Override
            public boolean onResult(boolean succ, String msg, JSONObject obj) {
                UiUtils.HideWaitDialog();
                if(succ) {
                    UiUtils.ShowToast(ProfileDriverActivity.this, getString(R.string.pd_savesucc));
                    finish();
                }
                return true;
            }
        }, bmHead, name, mobile, (Integer) tvSex.getTag(), (Integer) tvBirthday.getTag(), (Integer) tvDrivedate.getTag(), (Integer)tvCarno.getTag());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.dlg_title_imagesource);
        menu.add(Menu.NONE, PHOTO_REQUEST_TAKEPHOTO, 1, R.string.imagesource_camera);
        menu.add(Menu.NONE, PHOTO_REQUEST_GALLERY, 2, R.string.imagesource_album);
        // Cancel uses Menu.NONE as its id, so onContextItemSelected does nothing for it.
        menu.add(Menu.NONE, Menu.NONE, 3, android.R.string.cancel);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId() == PHOTO_REQUEST_TAKEPHOTO) {
            // The name holds the current millis in base 36; millis of 36 would give diz_10.jpg.
            faceTmpFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    String.format("diz_%s.jpg", Long.toString(System.currentTimeMillis(), 36)));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(faceTmpFile));
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        } else if (item.getItemId() == PHOTO_REQUEST_GALLERY) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    startPhotoZoom(Uri.fromFile(faceTmpFile), 360);
                    break;
                case PHOTO_REQUEST_GALLERY:
                    if (data != null) {
                        startPhotoZoom(data.getData(), 360);
                    }
                    break;
                case PHOTO_REQUEST_CUT:
                    if (data != null) {
                        setPicToView(data);
                    }

                    // The temp file is removed after any successful crop, including one that
                    // started from the gallery.
                    if(faceTmpFile != null && faceTmpFile.exists()) {
                        faceTmpFile.delete();
                    }
                    break;
            }
        }
    }

    /**
     * Asks a crop activity for a square of size by size pixels, 360 at both call sites, returned
     * as a bitmap in the result extras because return-data is set.
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            bmHead = bundle.getParcelable("data");
            ImageView iv = (ImageView) findViewById(R.id.iv_image);
            // Clearing Glide cancels the pending profile image load so that it cannot replace the
            // new bitmap afterwards.
            Glide.clear(iv);
            iv.setImageBitmap(bmHead);
        }
    }
}
