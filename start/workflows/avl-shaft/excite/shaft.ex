# Sample model of the AVL node (a text model of the stand-in stubs/bin/aws): a shaft under torque
input length 0.5
input diameter 0.04
input torque 1200
output polar_moment = pi * diameter ** 4 / 32
output shear_stress = torque * diameter / 2 / polar_moment
output twist = torque * length / (8.1e10 * polar_moment)
