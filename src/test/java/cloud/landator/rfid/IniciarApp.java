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
        imprimir(atividade.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void imprimir(View v) {
        if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) v;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                imprimir(grupo.getChildAt(i));
            }
        }
    }
}
