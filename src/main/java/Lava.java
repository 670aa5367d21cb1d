// Empty placeholder; lava is tile type 2 in the tile map.
public class Lava {}
