/*
 * Models one moving object with a collision sphere whose radius equals its scale; update advances
 * position by velocity times delta and rebuilds matriz, which callers copy into a model transform
 * before drawing.
 */
package com.valleza.xogo3dentregar;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Sphere;

public class Elemento3D {
	public Matrix4 matriz;
	public Vector3 posicion;
	public float escala;
	public Vector3 velocidade;
	public Vector3 rotacion;
	public float anguloRotacion;
	private int velocidadeRotacion;
	private Vector3 temp;
	public Sphere esfera;
	
	
	public Elemento3D(Vector3 pos, float esc, Vector3 vel, Vector3 r, int rot) {
		matriz = new Matrix4();
		posicion = pos;
		escala = esc;
		velocidade = vel;
		rotacion = r;
		anguloRotacion = 0;
		velocidadeRotacion = rot;
		temp = new Vector3();
		esfera = new Sphere(new Vector3(), esc);
	}
	
	
	public void update(float delta)	{
		// Copying into temp first matters because scl scales in place; without it velocidade
		// itself would shrink each frame.
		temp.set(velocidade);
		posicion.add(temp.scl(delta));
		esfera.center.set(posicion);
		anguloRotacion += velocidadeRotacion*delta;
		matriz.idt();
		matriz.translate(posicion);
		matriz.scl(escala);
		matriz.rotate(rotacion, anguloRotacion);
	}

	
}
