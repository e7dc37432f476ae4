/*
 * A partida do app nesta maquina: o Robolectric faz o papel do Android, cria a MainActivity de
 * verdade, deixa o looper principal andar (a pistola substituta responde ao wakeup) e imprime, na
 * ordem da tela, o texto de cada TextView e Button. Fica fora dos testes normais; rode com
 * mvn test -Dtest=IniciarApp.
 */
package cloud.landator.rfid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() {
        MainActivity atividade = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (TextView v : vistas(atividade.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            System.out.println(v.getText());
        }
    }

    /** Os TextView e Button sob v, na ordem da tela. */
    static List<TextView> vistas(View v, List<TextView> achadas) {
        if (v instanceof TextView) {
            achadas.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                vistas(((ViewGroup) v).getChildAt(i), achadas);
            }
        }
        return achadas;
    }
}
