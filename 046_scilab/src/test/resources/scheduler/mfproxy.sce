// Stand-in for the host scheduler's Scilab bridge library: builds one design struct from its values and keeps
// the proxy struct for the optimizer script.
function design = mf_create_design(id, description, inputs, outputs, objectives, constraints)
  if argn(2) < 4 then
    outputs = []; objectives = []; constraints = [];
  end
  design = struct('id', id, 'description', description, 'input_values', inputs, 'output_values', outputs, ..
    'objectives', objectives, 'constraints', constraints);
endfunction

function mf_set_proxy(proxy)
  global MF_PROXY;
  MF_PROXY = proxy;
endfunction
