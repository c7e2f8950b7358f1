package com.obrolio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature screen (request codes 5 and 6): the user draws with a finger on a pad; OK saves
 * the drawing as a PNG in the running app's signature folder and returns its path as
 * KEY_SIGNATURE_PATH; back returns RESULT_CANCELED.
 */
public class SignatureActivity extends Activity {
    private static final String TAG = SignatureActivity.class.getName();

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pad = new SignaturePad(this);
        pad.setId(R.id.signaturePad);
        Button confirm = new Button(this);
        confirm.setId(R.id.signatureConfirm);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> confirm());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the pad all the height the wrapped OK button leaves
        // free.
        layout.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void confirm() {
        // The bitmap takes the pad's size at the moment OK is pressed. View.draw paints the white
        // background and then onDraw, so the PNG matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        AppDirectory folder = AppFolders.instance.getSignatureFolder();
        folder.mkdirs();
        // Each save gets its own file name from the current milliseconds, e.g.
        // signature_1700000000000.png. Nothing already in the folder is reused.
        AppDirectory file = folder.child("signature_" + System.currentTimeMillis() + ".png");
        // Try-with-resources closes the stream even when compress or writing fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Cannot save the signature: " + e);
            // On failure no result is set and the screen stays open, so the user can press OK
            // again.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("KEY_SIGNATURE_PATH", file.getAbsolutePath()));
        finish();
    }

    /**
     * White pad that draws the finger's strokes in black.
     */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Each ACTION_DOWN starts a new subpath, so separate strokes are not joined by a line.
            // MOVE and UP extend the current stroke, and nothing here clears earlier strokes.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture. The view only gets the MOVE and UP events after
            // it has consumed the DOWN.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The white background is already drawn by View.draw before this runs.
            canvas.drawPath(path, paint);
        }
    }
}
