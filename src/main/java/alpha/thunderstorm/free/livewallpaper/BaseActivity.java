package alpha.thunderstorm.free.livewallpaper;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // EdgeToEdge.enable runs ahead of super.onCreate; keep it first.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }
}
