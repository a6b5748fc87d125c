# PowerDELTA step: morphs the study frame with the scale factors by the PowerDELTA program, into morphed.frm.
from orm_support import run_program

run_program([session.program(), '-morph', 'study.frm', 'DELTA_ScaleFactors.txt',
    '-tolerance', str(session.orm_tolerance_criterion), '-out', 'morphed.frm'])
