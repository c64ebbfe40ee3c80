/*
 * Exercises Xogo end to end. A @BeforeClass method starts one hidden LWJGL3 application on a
 * daemon thread, and each test posts its body to that application's GL thread through enGL, so GL
 * objects can be built there. Tests get a fresh Xogo through Xogo3D.create and push input and
 * frame times straight into its methods. They read or overwrite its private state by reflection
 * through campo. All tests share the one window and the global Gdx.input processor.
 */
package com.valleza.xogo3dentregar;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * Drives the Xogo that Xogo3D creates, with the calls libGDX would make, on the GL thread of one
 * hidden LWJGL3 window.
 */
public class XogoTest {

	@BeforeClass
	public static void abrirVentana() throws InterruptedException {
		// Counted down from create, so the tests start only once Gdx.app and the GL context exist.
		CountDownLatch lista = new CountDownLatch(1);
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setInitialVisible(false);
		config.disableAudio(true);
		config.setWindowedMode(800, 480);
		// The application constructor blocks in its loop until the window closes, so it gets its
		// own thread, and daemon status lets the JVM exit without closing it.
		Thread fio = new Thread(() -> new Lwjgl3Application(new ApplicationAdapter() {
			@Override
			public void create() { lista.countDown(); }
		}, config));
		fio.setDaemon(true);
		fio.start();
		assertTrue(lista.await(60, TimeUnit.SECONDS));
	}

	/** Runs the body on the GL thread and rethrows what it throws. */
	private static void enGL(Runnable corpo) throws Throwable {
		CountDownLatch feito = new CountDownLatch(1);
		Throwable[] erro = new Throwable[1];
		// postRunnable queues the body for the loop thread. The latch makes the test thread wait
		// for it, and the array carries any Throwable, assertion errors included, back across
		// threads.
		Gdx.app.postRunnable(() -> {
			try { corpo.run(); } catch (Throwable t) { erro[0] = t; }
			feito.countDown();
		});
		assertTrue(feito.await(60, TimeUnit.SECONDS));
		// Rethrowing on the test thread makes JUnit report the body's failure.
		if (erro[0] != null) throw erro[0];
	}

	/** Reads, or with a value sets, one of Xogo's private fields. */
	@SuppressWarnings("unchecked")
	private static <T> T campo(Xogo xogo, String nome, Object... valor) {
		try {
			Field campo = Xogo.class.getDeclaredField(nome);
			campo.setAccessible(true);
			// Only valor[0] is used, and the read comes after the write, so a setting call returns
			// the new value; the cast to T is unchecked, so a wrong type fails where the caller
			// uses it.
			if (valor.length > 0) campo.set(xogo, valor[0]);
			return (T) campo.get(xogo);
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	private static Xogo3D novoXogo3D() {
		Xogo3D xogo3D = new Xogo3D();
		// create is called directly, not by an application, so the Xogo is built on the calling
		// thread, which must already be the GL thread.
		xogo3D.create();
		return xogo3D;
	}

	private static Xogo novoXogo() {
		return (Xogo) novoXogo3D().getScreen();
	}

	private static float velocidade(Xogo xogo) {
		// T is inferred as Float here and unboxed.
		return campo(xogo, "velocidadeDificultade");
	}

	@Test
	public void arrancaCargaOsModelosEDebuxa() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			for (String instancia : new String[] {"instanceNave", "instanceFloor", "instanceBloques"})
				assertEquals(1, ((ModelInstance) campo(xogo, instancia)).model.meshes.size);
			assertEquals(Gdx.graphics.getWidth(), ((PerspectiveCamera) campo(xogo, "camara3d")).viewportWidth, 0);
			xogo.render(0.5f);
			assertEquals(0.5f, (float) campo(xogo, "crono"), 0);
			// Xogo must be the multiplexer's first processor, so it sees input before any
			// processor after it.
			assertSame(xogo, ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().first());
		});
	}

	@Test
	public void asTeclasMovenANaveDentroDoCarril() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			Elemento3D nave = campo(xogo, "nave");
			// LEFT gives velocidade.x +10, so a 0.1 s frame moves the ship from 0 to 1.
			xogo.keyDown(Input.Keys.LEFT);
			xogo.render(0.1f);
			assertEquals(1f, nave.posicion.x, 1e-5);
			xogo.keyUp(Input.Keys.LEFT);
			assertEquals(0, nave.velocidade.x, 0);
			xogo.keyDown(Input.Keys.RIGHT);
			// Pressing and releasing A must not cancel the -10 that RIGHT set.
			xogo.keyDown(Input.Keys.A);
			xogo.keyUp(Input.Keys.A);
			assertEquals(-10, nave.velocidade.x, 0);
			nave.posicion.x = -5.5f;
			xogo.render(0.1f);
			assertEquals(-6, nave.posicion.x, 0);
			assertEquals(0, nave.velocidade.x, 0);
			xogo.keyDown(Input.Keys.LEFT);
			nave.posicion.x = 5.5f;
			xogo.render(0.1f);
			assertEquals(6, nave.posicion.x, 0);
			assertEquals(0, nave.velocidade.x, 0);
		});
	}

	@Test
	public void unToqueEnCadaMetadeMoveANave() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			Elemento3D nave = campo(xogo, "nave");
			float ancho = ((OrthographicCamera) campo(xogo, "camara2d")).viewportWidth;
			// A touch at x 10 lies in the left half and steers like LEFT (+10); one 10 pixels from
			// the right edge of the camara2d viewport steers like RIGHT (-10).
			xogo.touchDown(10, 10, 0, 0);
			assertEquals(10, nave.velocidade.x, 0);
			xogo.touchUp(10, 10, 0, 0);
			assertEquals(0, nave.velocidade.x, 0);
			xogo.touchDown((int) ancho - 10, 10, 0, 0);
			assertEquals(-10, nave.velocidade.x, 0);
		});
	}

	@Test
	public void cada12UnidadesChegaUnhaFila() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			Array<Elemento3D> bloques = campo(xogo, "bloques");
			Array<Elemento3D> suelos = campo(xogo, "suelos");
			// At the starting speed of -10, a 12-unit spacing takes 1.2 s, so 1.1 s brings no row
			// and the next 0.1 s brings the first.
			xogo.render(1.1f);
			assertEquals(0, suelos.size);
			xogo.render(0.1f);
			assertEquals(1, suelos.size);
			assertEquals(3, bloques.size);
			// The three x bands do not overlap, so each block of a row lies in its own band.
			float[][] bandas = {{-8, -3}, {-2, 4}, {5, 8}};
			for (int i = 0; i < 3; i++) {
				Elemento3D bloque = bloques.get(i);
				assertTrue(bloque.posicion.x >= bandas[i][0] && bloque.posicion.x <= bandas[i][1]);
				assertEquals(99, bloque.posicion.z, 1e-4);
			}
			assertEquals(99, suelos.first().posicion.z, 1e-4);
			xogo.render(1.2f);
			// The first row is pushed to z -5.9, so the next 0.1 s frame carries it past -6. The
			// counts stay at three blocks and one floor, and every element sits at z 87, one
			// 12-unit spacing short of the 99 spawn point.
			for (int i = 0; i < 3; i++) bloques.get(i).posicion.z = -5.9f;
			suelos.first().posicion.z = -5.9f;
			xogo.render(0.1f);
			assertEquals(3, bloques.size);
			assertEquals(1, suelos.size);
			for (Elemento3D elemento : bloques) assertEquals(87, elemento.posicion.z, 1e-4);
			assertEquals(87, suelos.first().posicion.z, 1e-4);
		});
	}

	/**
	 * A restart must clear the end flag, timer, rows and floors, and return the speed to the
	 * starting -10.
	 */
	private static void comprobarNovaPartida(Xogo xogo) {
		assertFalse(campo(xogo, "finXogo"));
		assertEquals(0, (float) campo(xogo, "crono"), 0);
		assertEquals(0, ((Array<?>) campo(xogo, "bloques")).size);
		assertEquals(0, ((Array<?>) campo(xogo, "suelos")).size);
		assertEquals(-10, velocidade(xogo), 0);
	}

	@Test
	public void unChoqueRemataAPartidaEUnhaTeclaOuToqueReinicia() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			xogo.render(1.2f);
			Array<Elemento3D> bloques = campo(xogo, "bloques");
			assertFalse(campo(xogo, "finXogo"));
			// Puts a block at x 0, where the ship starts, so the next frame registers a collision.
			bloques.first().posicion.set(0, 0.5f, 0.5f);
			xogo.render(0.05f);
			assertTrue(campo(xogo, "finXogo"));
			// Once the game has ended, frames no longer advance crono, so it stays at 1.2 + 0.05 =
			// 1.25 despite 5 s more.
			xogo.render(5f);
			assertEquals(1.25f, (float) campo(xogo, "crono"), 1e-5);
			xogo.keyDown(Input.Keys.SPACE);
			comprobarNovaPartida(xogo);

			xogo.render(1.2f);
			// A changed speed and a forced end flag check that a touch restart also resets the
			// speed.
			campo(xogo, "velocidadeDificultade", -20f);
			campo(xogo, "finXogo", true);
			xogo.touchDown(10, 10, 0, 0);
			comprobarNovaPartida(xogo);
		});
	}

	@Test
	public void aVelocidadeSubeCada30SegundosEAos120Gañase() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			xogo.render(1.2f);
			// The difficulty timer is set just under 30 s, so the 0.1 s frame crosses it and the
			// speed steps from -10 to -15. Rows and floors already on screen take the new speed
			// too.
			campo(xogo, "nivelDificultade", 29.95f);
			xogo.render(0.1f);
			assertEquals(-15, velocidade(xogo), 0);
			assertEquals(-15, ((Array<Elemento3D>) campo(xogo, "bloques")).first().velocidade.z, 0);
			assertEquals(-15, ((Array<Elemento3D>) campo(xogo, "suelos")).first().velocidade.z, 0);
			// With the speed at -30 and the level timer past 30 s, a frame must leave the speed at
			// -30, so -30 acts as the top speed.
			campo(xogo, "velocidadeDificultade", -30f);
			campo(xogo, "nivelDificultade", 40f);
			xogo.render(0.01f);
			assertEquals(-30, velocidade(xogo), 0);
			// 119.95 + 0.01 stays below 120, and adding 0.1 crosses it and ends the game.
			campo(xogo, "crono", 119.95f);
			xogo.render(0.01f);
			assertFalse(campo(xogo, "finXogo"));
			xogo.render(0.1f);
			assertTrue(campo(xogo, "finXogo"));
		});
	}

	@Test
	public void aPausaSoltaAEntradaEConxelaAPartida() throws Throwable {
		enGL(() -> {
			Xogo3D xogo3D = novoXogo3D();
			Xogo xogo = (Xogo) xogo3D.getScreen();
			Elemento3D nave = campo(xogo, "nave");
			InputProcessor multiplexer = Gdx.input.getInputProcessor();
			// pause detaches the input processor and render must not advance crono. resume
			// reattaches the same multiplexer but leaves pauseXogo set until input arrives.
			xogo3D.pause();
			assertNull(Gdx.input.getInputProcessor());
			xogo.render(1f);
			assertEquals(0, (float) campo(xogo, "crono"), 0);
			xogo3D.resume();
			assertSame(multiplexer, Gdx.input.getInputProcessor());
			assertTrue(campo(xogo, "pauseXogo"));
			// The first touch after resume only clears the pause and does not steer. After a later
			// pause with no resume, LEFT steers at once and pauseXogo stays false.
			xogo.touchDown(10, 10, 0, 0);
			assertFalse(campo(xogo, "pauseXogo"));
			assertEquals(0, nave.velocidade.x, 0);
			xogo3D.pause();
			xogo.keyDown(Input.Keys.LEFT);
			assertFalse(campo(xogo, "pauseXogo"));
			assertEquals(10, nave.velocidade.x, 0);
		});
	}

	@Test
	public void aRodaChegaAoControladorDaCamaraEAsTeclasNon() throws Throwable {
		enGL(() -> {
			Xogo xogo = novoXogo();
			InputMultiplexer multiplexer = (InputMultiplexer) Gdx.input.getInputProcessor();
			PerspectiveCamera camara = campo(xogo, "camara3d");
			Vector3 posicion = camara.position.cpy();
			Vector3 direccion = camara.direction.cpy();
			// A key and a left-button drag sent to the multiplexer must leave the camera where it
			// was, while the scroll is reported as handled and moves it.
			multiplexer.keyDown(Input.Keys.W);
			multiplexer.touchDown(100, 100, 0, Input.Buttons.LEFT);
			multiplexer.touchDragged(300, 100, 0);
			xogo.render(0.1f);
			assertEquals(posicion, camara.position);
			assertEquals(direccion, camara.direction);
			assertTrue(multiplexer.scrolled(0, -1));
			assertNotEquals(posicion, camara.position);
		});
	}

	@Test
	public void pecharOXogoDesbotaAPantalla() throws Throwable {
		enGL(() -> {
			// The managed mesh and texture registries are snapshotted before the game exists, so
			// dispose must release every mesh and texture the game created.
			String mallas = Mesh.getManagedStatus(), texturas = Texture.getManagedStatus();
			Xogo3D xogo3D = novoXogo3D();
			Xogo xogo = (Xogo) xogo3D.getScreen();
			xogo.render(1.2f);
			xogo3D.dispose();
			assertEquals(mallas, Mesh.getManagedStatus());
			assertEquals(texturas, Texture.getManagedStatus());
			// Dispose must also clear the input processor and empty bloques.
			assertNull(Gdx.input.getInputProcessor());
			assertEquals(0, ((Array<?>) campo(xogo, "bloques")).size);
		});
	}
}
