// Shades the volume with a light from the viewer; normal_transform turns the normals of the
// volume (stored as (n + 1) / 2) into the frame of the view.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;
uniform mat3 normal_transform;

void main()
{
    vec3 tc = gl_TexCoord[0].stp;
    if (any(lessThan(tc, vec3(0.0))) || any(greaterThan(tc, vec3(1.0))))
        discard;
    vec4 v = texture3D(volume_texture, tc);
    vec3 n = normal_transform * (texture3D(normal_texture, tc).rgb * 2.0 - 1.0);
    float light = length(n) > 0.01 ? abs(normalize(n).z) : 1.0;
    gl_FragColor = vec4(v.rgb * (0.3 + 0.7 * light), v.a);
}
