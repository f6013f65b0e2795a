package osmium.texture;

/**
 * HOT textures are on the GPU. WARM ones have released their GPU objects but keep the CPU image.
 * COLD ones have dropped the CPU image too and are reloaded from resources.
 */
public enum ResidencyState {
    HOT,
    WARM,
    COLD
}
