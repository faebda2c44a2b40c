// Shows the normals of the volume as colours, with the volume's opacity.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;

void main()
{
    vec3 tc = gl_TexCoord[0].stp;
    if (any(lessThan(tc, vec3(0.0))) || any(greaterThan(tc, vec3(1.0))))
        discard;
    gl_FragColor = vec4(texture3D(normal_texture, tc).rgb, texture3D(volume_texture, tc).a);
}
