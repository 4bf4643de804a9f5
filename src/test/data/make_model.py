# Makes circles.onnx, a toy model in OnnxCircleDetector's layout (Debian's python3-onnx):
#   /usr/bin/python3 make_model.py circles.onnx
# Input [1,3,128,128]; output [1,6,256]: an anchor every 8 pixels, rows cx, cy, w, h (input pixels),
# then the scores of "small" and "large". Each anchor looks at the bright pixels (grey > 0.5) in a
# 48x48 window around it: their centroid is the box centre, 4 standard deviations its width and
# height; the score is high when no bright pixel lies in the 8-pixel ring around the window, so a
# bright disc on a dark ground is found where it is drawn.
import sys
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

S, T, K, K2, G = 128, 8, 48, 64, 16
xs = np.arange(S, dtype=np.float32) + 0.5
consts = {
    "half": np.array(0.5, np.float32), "eps": np.array(1e-6, np.float32),
    "four": np.array(4.0, np.float32), "eight": np.array(8.0, np.float32),
    "r0": np.array(12.0, np.float32), "quarter": np.array(0.25, np.float32),
    "X": np.tile(xs, (S, 1)).reshape(1, 1, S, S), "Y": np.tile(xs[:, None], (1, S)).reshape(1, 1, S, S),
    "win": np.ones((5, 1, K, K), np.float32), "ring": np.ones((1, 1, K2, K2), np.float32),
    "shape": np.array([1, 6, G * G], np.int64),
}
n = helper.make_node
nodes = [
    n("ReduceMean", ["images"], ["grey"], axes=[1]), n("Sub", ["grey", "half"], ["g0"]), n("Relu", ["g0"], ["g"]),
    n("Mul", ["g", "X"], ["gx"]), n("Mul", ["g", "Y"], ["gy"]), n("Mul", ["gx", "X"], ["gxx"]), n("Mul", ["gy", "Y"], ["gyy"]),
    n("Concat", ["g", "gx", "gy", "gxx", "gyy"], ["moments"], axis=1),
    n("Conv", ["moments", "win"], ["sums"], group=5, strides=[T, T], pads=[(G * T - T + K - S) // 2] * 4),
    n("Conv", ["g", "ring"], ["outer"], strides=[T, T], pads=[(G * T - T + K2 - S) // 2] * 4),
    n("Split", ["sums"], ["m0", "mx", "my", "mxx", "myy"], axis=1),
    n("Add", ["m0", "eps"], ["m0e"]), n("Reciprocal", ["m0e"], ["inv"]),
    n("Mul", ["mx", "inv"], ["cx"]), n("Mul", ["my", "inv"], ["cy"]),
    n("Mul", ["mxx", "inv"], ["ex2"]), n("Mul", ["cx", "cx"], ["cx2"]), n("Sub", ["ex2", "cx2"], ["vx0"]), n("Relu", ["vx0"], ["vx"]),
    n("Mul", ["myy", "inv"], ["ey2"]), n("Mul", ["cy", "cy"], ["cy2"]), n("Sub", ["ey2", "cy2"], ["vy0"]), n("Relu", ["vy0"], ["vy"]),
    n("Sqrt", ["vx"], ["sx"]), n("Mul", ["sx", "four"], ["w"]), n("Sqrt", ["vy"], ["sy"]), n("Mul", ["sy", "four"], ["h"]),
    n("Add", ["outer", "eps"], ["oute"]), n("Div", ["m0", "oute"], ["inside"]), n("Pow", ["inside", "eight"], ["score"]),
    n("Add", ["w", "h"], ["wh"]), n("Mul", ["wh", "quarter"], ["r"]), n("Sub", ["r", "r0"], ["dr"]), n("Sigmoid", ["dr"], ["big"]),
    n("Mul", ["score", "big"], ["large"]), n("Sub", ["score", "large"], ["small"]),
    n("Concat", ["cx", "cy", "w", "h", "small", "large"], ["boxes"], axis=1), n("Reshape", ["boxes", "shape"], ["output0"]),
]
graph = helper.make_graph(
    nodes, "circles",
    [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, S, S])],
    [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 6, G * G])],
    [numpy_helper.from_array(v, k) for k, v in consts.items()],
)
save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 12)]), sys.argv[1])
