/*
 * Checks one half-second Elemento3D.update against hand-worked numbers.
 */
package com.valleza.xogo3dentregar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.badlogic.gdx.math.Vector3;

public class Elemento3DTest {

	@Test
	public void updateMoveOElementoEAEsfera() {
		Elemento3D elemento = new Elemento3D(new Vector3(1, 2, 3), 2f, new Vector3(0, 0, -10), new Vector3(0, 1, 0), 90);
		// z goes 3 + (-10 × 0.5) = -2 and the angle goes 90 × 0.5 = 45, and the sphere centre and
		// matrix translation must follow posicion.
		elemento.update(0.5f);
		assertEquals(new Vector3(1, 2, -2), elemento.posicion);
		assertEquals(new Vector3(0, 0, -10), elemento.velocidade);
		assertEquals(elemento.posicion, elemento.esfera.center);
		assertEquals(45, elemento.anguloRotacion, 0);
		assertEquals(elemento.posicion, elemento.matriz.getTranslation(new Vector3()));
	}
}
