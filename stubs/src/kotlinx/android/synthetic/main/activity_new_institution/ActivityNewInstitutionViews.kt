// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which no Maven
// Kotlin compiles: the view accessors of layout activity_new_institution that
// NewInstitutionActivity.kt imports with `kotlinx.android.synthetic.main.activity_new_institution.*`.
package kotlinx.android.synthetic.main.activity_new_institution

import af.edu.milera.R
import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.ivImageInstitution: ImageView get() = findViewById(R.id.ivImageInstitution)
val Activity.btnAddPhoto: Button get() = findViewById(R.id.btnAddPhoto)
val Activity.btnSaveInstitution: Button get() = findViewById(R.id.btnSaveInstitution)
val Activity.btnCancel: Button get() = findViewById(R.id.btnCancel)
