# PowerDELTA step: keeps the morphed geometry of the run as run<number>.nas, the mesh the case is set up on.
from copy_tool import copy

copy('morphed.frm', 'run%s.nas' % session.orm_run_number)
