/*
 * Runs the new-subscriber registration screen. onRegClick reads the form from the view, shrinks
 * any attached photos in place and sends one multipart registration request. A 200 or 461 answer
 * leads to getNewNumber, which asks for the assigned number and opens the congratulations screen
 * with it. While the server answers 464, it asks again every 10 seconds. Other failures reach
 * showErrorForUser, which hides progress and shows a toast for known statuses, and the register
 * button is enabled again.
 */
package ru.torronor.torronor.presentation.reg_new_user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.torronor.torronor.api.ApiResponse;
import ru.torronor.torronor.api.GetNumberResponse;
import ru.torronor.torronor.api.RegisterNewUserInterface;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.sip.utils.Log;

public class RegisterNewUserPresenterImpl implements RegisterNewUserPresenter {
    private static final int MAX_PHOTO_SIZE = 2048;

    private final Context context;

    private RegisterNewUserView view;

    public RegisterNewUserPresenterImpl(Context context) {
        this.context = context;
        // The same Context doubles as the view, so it must implement RegisterNewUserView or this
        // cast throws ClassCastException.
        this.view = (RegisterNewUserView) context;
    }

    @Override
    public void onRegClick() {
        // The button is disabled before any work and is re-enabled only on failure paths; success
        // leads on to getNewNumber with the button still disabled.
        view.showProgress();
        view.setBtnRegDisable();

        // Parts are joined with single spaces, so an empty patronymic still leaves a trailing
        // space, for example "A B ".
        String fio = view.getFam()+" " + view.getName() + " " + view.getPatronymic();
        String mail = view.getEmail();
        String phone = view.getPhone();
        String passportId = view.getPassportId();
        String birth = view.getDateOfBirth();
        int passportType = view.getPassportType();

        File fileToSend = view.getFileToSend();

        File fileToSendPropiska = view.getFileToSendPropiska();

        // For example, "05.03.1990" becomes "1990-03-05"; unparseable text becomes an empty
        // string.
        String strDt = formatDate(birth);

        File scaledFile = null;

        if(fileToSend != null) {
            scaledFile = scaleFile(fileToSend);
        }

        File scaledFilePropiska = null;

        if(fileToSendPropiska != null) {
            scaledFilePropiska = scaleFile(fileToSendPropiska);
        }

        // The main photo part is built whether or not a file was attached, while the second photo
        // part is built only when that file exists.
        TypedFile typedFileFoto = new TypedFile("image/*", scaledFile);

        TypedFile typedFileFotoPropiska = null;

        if (scaledFilePropiska != null){
            typedFileFotoPropiska = new TypedFile("image/*", scaledFilePropiska);
        }

        // The interface is looked up for the entered phone; a null result ends the method with
        // nothing sent.
        RegisterNewUserInterface registrInterface = RetrofitInterfaceManager.getInstance().getRegisterInterface(phone);

        if (registrInterface != null) {
            try {
                // The passport type is sent as its decimal string, e.g. 1 as "1".
                registrInterface.registerNewUser(mail,phone, String.valueOf(passportType), fio, strDt, passportId, typedFileFoto, typedFileFotoPropiska, new Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        // A 461 (already being registered) is treated like success, so the flow
                        // moves straight to fetching the number; Retrofit delivers it to failure(),
                        // which does so.
                        if(response.getStatus() == 200 || response.getStatus() == 461) {
                            getNewNumber();
                        }
                        Log.i("StaggeredGridLayoutManager", "success");

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // getNewNumber is called without hiding the progress shown here; it calls
                        // showProgress itself.
                        if ((error.getResponse() != null) && error.getResponse().getStatus() == 461) {
                            getNewNumber();
                            return;
                        }
                        // A failure with no HTTP response, such as a network error, or a status
                        // outside 461–467 hides progress but shows no toast.
                        showErrorForUser(error);
                        view.setBtnRegEnable();

                        Log.i("StaggeredGridLayoutManager", "failure");
                    }
                });
            } catch (RetrofitError error) {
                Log.i("StaggeredGridLayoutManager", "RetrofitError");
            }

        }
    }

    /**
     * Statuses are checked one by one; at most one matches. Status 461 from registration never
     * gets here because failure() handles it first, so its toast comes only from getNewNumber.
     * Status 464 gets here only from registration, since getNewNumber retries on it.
     */
    private void showErrorForUser(RetrofitError error){
        view.hideProgress();
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 461) {
            view.showToast("Данный номер уже в процессе регистрации");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 462) {
            view.showToast("Нет свободных номеров, попробуйте позже");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 463) {
            view.showToast("Отсутствуют регистрационные данные абонента по указанному номеру");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 464) {
            view.showToast("Процесс рассмотрения и регистрации в биллинге еще не закончен");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 465) {
            view.showToast("Не пройден контроль по максимальному кол-ву неотклоненных регистраций по контактному номеру");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 466) {
            view.showToast("Не пройден котнтроль по максимальному кол-ву неотклоненных регистраций по паспортным данным");
        }
        if ((error.getResponse() != null) && error.getResponse().getStatus() == 467) {
            view.showToast("Биллинг отказал в постоянной регистрации");
        }
    }

    private void getNewNumber(){

        // The same phone as the registration request is used, read again from the view.
        final RegisterNewUserInterface registrInterface = RetrofitInterfaceManager.getInstance().getRegisterInterface(view.getPhone());
        if (registrInterface != null){
            view.showProgress();
            // The Handler is bound to the looper of the thread that calls getNewNumber; each retry
            // runs there and creates a new Handler.
            final Handler handler = new Handler();
            try {
                registrInterface.getNewNumber(view.getPhone(), new Callback<GetNumberResponse>() {
                    @Override
                    public void success(GetNumberResponse getNumberResponse, Response response) {
                        if (response.getStatus() == 200) {
                           final String newNumber = getNumberResponse.getNewNumber();
                           // Only a non-null number opens the congratulations screen.
                           if(newNumber != null) {
                                view.startCongratulationsActivity(newNumber);
                           }
                        }
                        Log.i("StaggeredGridLayoutManager", "success");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // 464: registration still in progress, poll again later
                        if((error.getResponse() != null) && error.getResponse().getStatus()==464){
                            // Retries every 10 seconds for as long as each answer is 464, with
                            // no limit on attempts.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    getNewNumber();
                                }
                            }, 10000);
                        } else {
                            // Any status other than 464, or no response at all, stops polling.
                            view.setBtnRegEnable();
                            showErrorForUser(error);
                        }
                        Log.i("StaggeredGridLayoutManager", "failure");
                    }
                });
            } catch (RetrofitError error) {
                Log.i("StaggeredGridLayoutManager", "RetrofitError");
            }

        }
    }

    /**
     * SimpleDateFormat is lenient by default, so "31.02.1990" is accepted and rolls over to
     * "1990-03-03".
     */
    private String formatDate(String original){
        SimpleDateFormat originalFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
        String result = "";
        Date date;
        try {
            date = originalFormat.parse(original);
            result = targetFormat.format(date);
        } catch (ParseException e) {
        }
        return result;
    }


    // Re-encodes the image as JPEG and overwrites the original file with it. A file that is no
    // image is left as it is.
    private File scaleFile(File file){

        // A photo is decoded at a power-of-two fraction of its size, so that its longer side is
        // at most MAX_PHOTO_SIZE pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Example: a 4000×3000 photo gives 4000/1 > 2048, so the sample size becomes 2; 4000/2 =
        // 2000 stops the loop, and the photo is decoded at about 2000×1500. If the bounds can't be
        // read, outWidth and outHeight are -1 and the loop does not run.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PHOTO_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bmp == null) {
            // A file that can't be decoded goes on unchanged, in its original format.
            return file;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100, so only the size the photo was decoded at changes and the encoding becomes
        // JPEG.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        // The whole JPEG is held in memory before the original file is touched.
        InputStream in = new ByteArrayInputStream(bos.toByteArray());

        try {
            // Opening the stream truncates the original file; from here on, its old content is
            // gone.
            OutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[4096];
            int len;

            try {
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                out.flush();

            } finally {
                try {
                    out.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        } catch (IOException e) {
            // I/O errors are only printed; the same File object is returned either way.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

}
