/*
 * Loads the user's full image address from PrefManager into two drawee views, one for a circular
 * image and one for a rounded image.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.utils.PrefManager;

import android.os.Bundle;

import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoTestActivity extends androidx.appcompat.app.AppCompatActivity {

    public SimpleDraweeView circleImage;
    public SimpleDraweeView roundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fresco_test);
        circleImage = (findViewById(R.id.draweeCircle));
        roundImage = findViewById(R.id.draweeRound);
        String imageStr = PrefManager.getInstance(this).getUserFullImage();

        // The same stored string feeds both views, so both show the same picture.
        roundImage.setImageURI(imageStr);
        circleImage.setImageURI(imageStr);

    }
}
