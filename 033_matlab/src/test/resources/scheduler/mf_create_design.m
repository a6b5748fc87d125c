% Stand-in for the host scheduler's MATLAB bridge helper: builds one design struct from its values.
function design = mf_create_design(id, description, inputs, outputs, objectives, constraints)
  if nargin < 4, outputs = []; objectives = []; constraints = []; end
  design = struct('id', id, 'description', description, 'input_values', inputs, ...
                  'output_values', outputs, 'objectives', objectives, 'constraints', constraints);
end
