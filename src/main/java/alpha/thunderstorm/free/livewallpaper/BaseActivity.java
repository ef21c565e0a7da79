package alpha.thunderstorm.free.livewallpaper;

import android.os.Bundle;

import androidx.activity.l_2;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // l_2.a runs ahead of super.onCreate; keep it first.
    l_2.a(this);
    super.onCreate(savedInstanceState);
  }
}
