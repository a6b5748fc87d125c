% Script of the sample MATLAB node (matlab.xml): a scalar, a row vector, a text and a matrix in; a scalar, a
% text, a column vector and a matrix out, and the exit value in status (0 when every input is finite).
Y = X * sum(V);
T = sprintf('%s, for %s (design %d)', S, user, id);
W = cumsum(V)';
M2 = M' * X;
status = any(~isfinite([X V M(:)']));
