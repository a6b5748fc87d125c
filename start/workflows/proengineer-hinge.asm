# A stand-in Creo assembly (format at the top of stubs/.../com/ptc/pfc/pfcModel/Model.java): a bracket and its pin
param CLEARANCE = 0.2
analysis HINGE_PROPS: HOLE = DIAMETER + 2 * CLEARANCE; TOTAL_MASS = MASS + PIN_MASS
component proengineer-bracket.prt
component proengineer-pin.prt
csys ASM_DEF_CSYS
