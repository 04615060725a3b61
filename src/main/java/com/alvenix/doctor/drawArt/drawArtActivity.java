/*
 * Puts a white touch-drawing view into the layout's canvas frame and offers two buttons. Clear
 * empties the shared Path and repaints. Save renders the view into a bitmap, writes it as a PNG
 * into a fixed folder on external storage, and returns only the file name. DrawView keeps every
 * stroke since the last clear in one Path, which the activity reaches directly to reset it.
 */
package com.alvenix.doctor.drawArt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alvenix.doctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Finger drawing for the consultation. Save writes the picture as a PNG into the consultation's
 * picture folder and returns its bare name in "FileName"; Back returns RESULT_CANCELED.
 */
public class drawArtActivity extends AppCompatActivity {
    /**
     * Ends with a slash because save joins it to the file name by plain string concatenation.
     */
    String directoryName = Environment.getExternalStorageDirectory() + "/c/alvenix/Mypics/";
    private DrawView mDrawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_art);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Drawing");
        mDrawView = new DrawView(this);
        ((FrameLayout) findViewById(R.id.canvas)).addView(mDrawView);
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resetting the path drops every stroke at once; invalidate is needed so the
                // cleared view is redrawn at once rather than at its next touch.
                mDrawView.mPath.reset();
                mDrawView.invalidate();
            }
        });
        findViewById(R.id.saveDrawing).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        // The name is "draw" followed by the current time in epoch milliseconds and ".png", so
        // saves made in different milliseconds get different files.
        String fName = "draw" + new Date().getTime() + ".png";
        // The bitmap takes the view's current on-screen size, so the saved picture matches what is
        // shown.
        Bitmap bitmap = Bitmap.createBitmap(mDrawView.getWidth(), mDrawView.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the whole view, not just the path, includes the white background, so the PNG is
        // not transparent behind the strokes.
        mDrawView.draw(new Canvas(bitmap));
        try {
            // The result of mkdirs is not checked. If the folder is still missing, opening the
            // stream throws and the catch block reports it.
            new File(directoryName).mkdirs();
            FileOutputStream out = new FileOutputStream(directoryName + fName);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Drawing not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // On failure no result is set and the activity stays open, so the user can try again.
            return;
        }
        Intent result = new Intent();
        // Only the bare name is returned; the caller must put it together with the folder path
        // itself.
        result.putExtra("FileName", fName);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /** White sheet that follows the finger with a black line. */
    static class DrawView extends View {
        /**
         * One Path holds all strokes drawn since the last clear. It is package-visible so the
         * Clear button can reset it.
         */
        final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            // A stroke width of 6 is in pixels, so lines look thinner on denser screens.
            mPaint.setStrokeWidth(6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Each ACTION_DOWN begins a new sub-path, so separate strokes are not joined by a
            // line. Later ACTION_MOVE events extend the current stroke.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mPath.lineTo(event.getX(), event.getY());
            }
            // Repaints after every event, ACTION_UP included. Returning true claims the gesture,
            // which Android needs in order to keep sending the MOVE events that follow a DOWN.
            invalidate();
            return true;
        }
    }
}
