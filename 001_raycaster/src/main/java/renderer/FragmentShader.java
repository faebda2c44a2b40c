/*
 * Lists the available GLSL fragment shaders. Each constant builds one fragment-only ShaderProgram
 * from a source file together with the attribute names it uses.
 */
package renderer;

import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;

import misc.FileToStringReader;

/**
 * Enumeration of fragment shaders.
 * Each shader in this enum holds a {@link ShaderProgram}
 * that is used for rendering with this shader.
 */
public enum FragmentShader {

	NORMAL_COLOR("src/renderer/normalcolor.frag", new String[]{"volume_texture", "normal_texture"}),
	PHONG_SHADING("src/renderer/shading.frag", new String[]{"volume_texture", "normal_texture", "normal_transform"}),
	;

	private final ShaderProgram _shader_program;


	/**
	 * The source file is read once per constant, when the enum class initializes, so every program
	 * is built on the first use of FragmentShader.
	 */
	FragmentShader(final String shader_source_path, final String[] shader_attribute_names) {
		final String shader_source = FileToStringReader.read_file(shader_source_path);
		final Shader shaders[] = {
				new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, shader_source)};
		_shader_program = new GLSLShaderProgram();
		_shader_program.setShaders(shaders);
		// The attribute names are passed to the program in the order given in the constant's
		// array.
		_shader_program.setShaderAttrNames(shader_attribute_names);
	}

	public ShaderProgram get_shader_program() {
		return _shader_program;
	}
}
