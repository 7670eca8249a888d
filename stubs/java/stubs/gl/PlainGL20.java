// Stand-in for the GPU's OpenGL ES 2.0 (libGDX's GL20) where there is none: libGDX's headless backend
// leaves Gdx.gl null. Draws nothing; shaders compile and link, objects get fresh ids, queries answer
// 0, so Texture, SpriteBatch and PolygonSpriteBatch run.
package stubs.gl;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class PlainGL20 {
	public static GL20 create() {
		AtomicInteger ids = new AtomicInteger();
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, m, a) -> {
			String n = m.getName();
			if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) // compile and link status 1, counts 0
				((IntBuffer) a[2]).put(0, (int) a[1] == GL20.GL_COMPILE_STATUS || (int) a[1] == GL20.GL_LINK_STATUS ? 1 : 0);
			if (n.startsWith("glCreate") || n.startsWith("glGen") && m.getReturnType() == int.class)
				return ids.incrementAndGet();
			if (n.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (n.equals("equals"))
				return proxy == a[0];
			Class<?> r = m.getReturnType();
			return r == int.class ? 0 : r == boolean.class ? false : r == float.class ? 0f : r == String.class ? "" : null;
		});
	}
}
