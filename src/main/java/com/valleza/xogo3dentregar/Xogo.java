/*
 * Runs a dodging game as a single libGDX screen. Each frame, floor tiles and rows of three blocks
 * appear at z = 100 and move toward the ship along negative z, while the ship slides along x
 * within ±6. A block hitting the ship ends the run, and lasting 120 seconds wins it. The world
 * speed grows by 5 every 30 seconds until it reaches 30. The flags pauseXogo and finXogo choose
 * what render draws, and a key press or touch either resumes play or starts a new run through
 * inicializarXogo.
 */
package com.valleza.xogo3dentregar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public class Xogo implements Screen, InputProcessor {
	private PerspectiveCamera camara3d;
	private OrthographicCamera camara2d;
	private SpriteBatch sprite;
	private BitmapFont bitMapFont;
	private ModelBatch modelBatch;
	private Environment environment;
	private CameraInputController camController;
	private InputMultiplexer inputMultiplexer;
	private AssetManager assets;
	/**
	 * Live elements, each dropped once its z passes -6, which is the camera's depth.
	 */
	private Array<Elemento3D> bloques, suelos;
	private Elemento3D nave;
	/**
	 * One shared instance per model; its transform is overwritten with each element's matrix just
	 * before that element is rendered.
	 */
	private ModelInstance instanceBloques, instanceNave, instanceFloor;
	private float distanciaFloor;
	/**
	 * crono counts survival seconds, nivelDificultade counts seconds since the last speed step,
	 * and velocidadeDificultade is the world's z speed, negative toward the camera.
	 */
	private float crono, nivelDificultade, velocidadeDificultade;
	private boolean finXogo, pauseXogo;


	public Xogo(){

		camara3d = new PerspectiveCamera();
		camara2d = new OrthographicCamera();
		bitMapFont = new BitmapFont();
		bitMapFont.setColor(Color.YELLOW);
		bitMapFont.getData().setScale(2f);
		sprite = new SpriteBatch();
		modelBatch = new ModelBatch();
		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1.f));
		environment.add(new DirectionalLight().set(1f, 1f, 1f, 1f, 0f, 0f));
		camController = new CameraInputController(camara3d);
		inputMultiplexer = new InputMultiplexer(this, camController);
		// Xogo gets events first and returns true for key and touch down or up, so the camera
		// controller only receives drags, moves, scrolls and typed keys.
		Gdx.input.setInputProcessor(inputMultiplexer);
		bloques = new Array<Elemento3D>();
		suelos = new Array<Elemento3D>();



		assets = new AssetManager();
		assets.load("ship.obj", Model.class);
		assets.load("floor.obj", Model.class);
		assets.load("cube.g3db", Model.class);
		// Blocks until all three models are loaded, so the get calls below find them.
		assets.finishLoading();

		Model modelNave = assets.get("ship.obj", Model.class);
		Model modelCubo = assets.get("cube.g3db", Model.class);
		Model modelFloor = assets.get("floor.obj", Model.class);

		instanceBloques = new ModelInstance(modelCubo);
		instanceNave = new ModelInstance(modelNave);
		instanceFloor = new ModelInstance(modelFloor);

		inicializarXogo();
	}


	private void inicializarXogo() {
		nivelDificultade = 0;
		velocidadeDificultade = -10;
		nave = new Elemento3D(new Vector3(0,0,0), 1,new Vector3(0,0,0), new Vector3(0,0,0), 0);
		// Radius goes from 1 to 0.5, while blocks keep 1, so a collision needs the centres to be
		// closer than 1.5.
		nave.esfera.radius = nave.esfera.radius/2f;
		bloques.clear();
		suelos.clear();
		crono = 0;
		finXogo = false;
		pauseXogo = false;
	}


	private void moverNave(float delta) {
		nave.update(delta);
		// The tilt is applied to the instance copy only, so nave.matriz stays upright for the next
		// update.
		instanceNave.transform.set(nave.matriz);
		if(nave.velocidade.x < 0) instanceNave.transform.rotate(0, 0, 1, 35f);
		if(nave.velocidade.x > 0) instanceNave.transform.rotate(0, 0, 1, -35f);
		modelBatch.render(instanceNave, environment);
		// The clamp runs after the frame is drawn: at x = 5.9 with speed 10 and delta 0.016 the
		// ship is drawn at 6.06, then set back to 6.
		if(nave.posicion.x < -6){
			nave.velocidade.x = 0;
			nave.posicion.x = -6;
		}
		if(nave.posicion.x > 6){
			nave.velocidade.x = 0;
			nave.posicion.x = 6;
		}
	}


	private void moverSuelos(float delta){
		// Distance since the last row. A new row every 12 units keeps the spacing fixed:
		// every 1.2 s at speed 10, and every 0.4 s at speed 30.
		distanciaFloor += Math.abs(velocidadeDificultade)*delta;
		if(distanciaFloor >= 12) {
			// Rows spawn at the current speed, with the floor at y = -0.5 and blocks at y = 0.5 in
			// the x bands [-8,-3], [-2,4] and [5,8].
			suelos.add(new Elemento3D(new Vector3(0, -0.5f, 100f), 1f, new Vector3(0,0,velocidadeDificultade),new Vector3(0,0,0), 0));
			// Resetting to 0 discards the overshoot, so real spacing is slightly above 12 units.
			distanciaFloor = 0;
			bloques.add(new Elemento3D(new Vector3(MathUtils.random(-8f, -3f), 0.5f, 100f), 1f, new Vector3(0,0,velocidadeDificultade), new Vector3(0,0,0), 0));
			bloques.add(new Elemento3D(new Vector3(MathUtils.random(-2f, 4f), 0.5f, 100f), 1f, new Vector3(0,0,velocidadeDificultade), new Vector3(0,0,0), 0));
			bloques.add(new Elemento3D(new Vector3(MathUtils.random(5f, 8f), 0.5f, 100f), 1f, new Vector3(0,0,velocidadeDificultade), new Vector3(0,0,0), 0));
		}

		for(int i = 0; i < suelos.size; i++) {
			Elemento3D suelo = suelos.get(i);
			suelo.update(delta);
			instanceFloor.transform.set(suelo.matriz);
			modelBatch.render(instanceFloor, environment);
			// The i-- keeps the element that shifted into slot i from being skipped.
			if(suelo.posicion.z < -6f) suelos.removeIndex(i--);
		}

	}

	private void moverBloques(float delta) {
		for(int i = 0; i < bloques.size; i++) {
			Elemento3D bloque = bloques.get(i);
			bloque.update(delta);
			instanceBloques.transform.set(bloque.matriz);
			modelBatch.render(instanceBloques, environment);
			if(bloque.posicion.z < -6f) bloques.removeIndex(i--);
		}
	}

	/**
	 * Also advances both timers, so it must run once per playing frame, inside sprite.begin and
	 * end.
	 */
	private void debuxarCrono(float delta) {
		crono += delta;
		nivelDificultade += delta;
		bitMapFont.draw(sprite, String.valueOf((int)crono), 10, camara2d.viewportHeight - 20);
		// Speed steps go -10, -15, -20, -25, -30; once it reaches -30 the condition fails and no
		// more steps happen.
		if(nivelDificultade > 30 && velocidadeDificultade > -30){
			nivelDificultade = 0;
			velocidadeDificultade -= 5;
			// Existing elements are sped up as well, so rows keep their spacing.
			for(Elemento3D bloque : bloques){
				bloque.velocidade.z = velocidadeDificultade;
			}
			for(Elemento3D suelo : suelos) {
				suelo.velocidade.z = velocidadeDificultade;
			}
		}
		// render's end branch checks crono >= 120 again to tell a win from a crash.
		if(crono >= 120) finXogo = true;
	}

	private void comprobarChoques() {
		// This runs after every element has moved this frame, so the spheres match the positions
		// just drawn.
		for(Elemento3D bloque : bloques){
			if(bloque.esfera.overlaps(nave.esfera)) finXogo = true;
		}
	}

	@Override
	public void render(float delta)
	{
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		camController.update();

		if(pauseXogo) {
			sprite.begin();
			bitMapFont.draw(sprite, "PAUSA", camara2d.viewportWidth / 2 - 10, camara2d.viewportHeight / 2);
			bitMapFont.draw(sprite, "PREME UNHA TECLA PARA CONTINUAR", 10, camara2d.viewportHeight / 4);
			sprite.end();
		} else if(!finXogo)	{
			// The move methods render inside this begin and end pair, so they must stay between
			// them.
			modelBatch.begin(camara3d);
			moverSuelos(delta);
			moverNave(delta);
			moverBloques(delta);
			comprobarChoques();
			modelBatch.end();

			sprite.begin();
			debuxarCrono(delta);
			sprite.end();
		} else {
			sprite.begin();
			if(crono >= 120) {
				bitMapFont.draw(sprite, "O CONSEGUICHES !!!!!", 20, camara2d.viewportHeight / 2);
			} else {
				bitMapFont.draw(sprite, "DURACHES "+(int)crono+" SEGUNDOS.", 10, camara2d.viewportHeight / 2);
			}
			bitMapFont.draw(sprite, "PREME UNHA TECLA PARA INICIAR", 10, camara2d.viewportHeight / 4);
			sprite.end();
		}
	}



	@Override
	public void show() {
	}

	@Override
	public void resize(int width, int height)
	{
		// Cameras get their sizes only here, so render depends on resize having run. Looking from
		// (0,4,-6) toward +z, the screen's right side is -x.
		camara3d.fieldOfView = 67;
		camara3d.viewportWidth = width;
		camara3d.viewportHeight = height;
		camara3d.position.set(0, 4, -6);
		camara3d.lookAt(0, 0, 0);
		camara3d.near = 1f;
		camara3d.far = 1000f;
		camara3d.update();
		camara2d.setToOrtho(false, width, height);
		camara2d.update();
		sprite.setProjectionMatrix(camara2d.combined);
	}


	@Override
	public void hide() {}


	@Override
	public void pause() {
		// Input is removed and pause is set; resume restores input but leaves pauseXogo true, so
		// play waits for a key or touch.
		Gdx.input.setInputProcessor(null);
		pauseXogo = true;
	}

	@Override
	public void resume() {
		Gdx.input.setInputProcessor(inputMultiplexer);
	}


	@Override
	public void dispose()
	{
		modelBatch.dispose();
		assets.dispose();
		sprite.dispose();
		bitMapFont.dispose();
		bloques.clear();
		Gdx.input.setInputProcessor(null);
	}


	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// Any release stops sideways motion.
		nave.velocidade.x = 0;
		return true;
	}

	@Override
	public boolean keyDown(int keycode)
	{
		// Not an else: a key that ends the pause also restarts a finished game or moves the ship.
		if(pauseXogo) pauseXogo = false;
		if(finXogo) inicializarXogo();
		else {
			switch(keycode) {
				// +x appears as screen left from this camera, so LEFT moves the ship left on
				// screen.
				case Input.Keys.LEFT 	: nave.velocidade.x = 10f;
					break;
				case Input.Keys.RIGHT 	: nave.velocidade.x = -10f;
					break;
			}
		}
		return true;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		switch(keycode) {
			// Either arrow key released stops the ship, even if the other one is still held.
			case Input.Keys.LEFT : nave.velocidade.x = 0f;
				break;
			case Input.Keys.RIGHT 	: nave.velocidade.x = 0f;
				break;
		}
		return true;
	}

	@Override
	public boolean keyTyped(char character) { return false; }

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Unlike keyDown, a touch that ends the pause does nothing more.
		if(pauseXogo) pauseXogo = false;
		else if(finXogo) inicializarXogo();
		else {
			// A touch on the left half of the screen moves the ship toward +x, which is screen
			// left.
			if(screenX < camara2d.viewportWidth / 2) nave.velocidade.x = 10f;
			else nave.velocidade.x = -10f;
		}
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }

	@Override
	public boolean mouseMoved(int screenX, int screenY) { return false; }

	@Override
	public boolean scrolled(float amountX, float amountY) { return false; }
}
